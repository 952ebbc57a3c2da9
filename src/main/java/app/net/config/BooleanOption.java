package app.net.config;

/**
 * A boolean setting read from an XML configuration file.
 */
public class BooleanOption {
  /**
   * Java's default leaves this false until a setter or parser changes it.
   */
  public boolean value;

  public boolean getValue() {
    return value;
  }

  public void setValue(boolean value) {
    this.value = value;
  }
}
