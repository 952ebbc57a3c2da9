package app.net.ethernet;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;

public class LocalSocketClient {
  public LocalSocket socket = new LocalSocket();
  public LocalSocketAddress address;

  public LocalSocketClient(String name) {
    this.address = new LocalSocketAddress(name, LocalSocketAddress.Namespace.RESERVED);
  }

  /**
   * Single use: the socket is set to null after one command, so a second call throws
   * NullPointerException. A reply byte of 0 maps to 0, and any other value or no reply to -1.
   */
  public int sendCommand(byte cmd) throws IOException {
    byte[] byte_back = {-1};
    try {
      socket.connect(this.address);
      socket.getOutputStream().write(cmd);
      socket.getInputStream().read(byte_back);
    } finally {
      socket.close();
      socket = null;
    }
    if (byte_back[0] == 0) {
      return 0;
    } else {
      return -1;
    }
  }
}
