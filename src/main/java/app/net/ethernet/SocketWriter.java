/*
 * Holds one TCP connection to a loopback port and writes raw bytes to it; connect must be called
 * before write.
 */
package app.net.ethernet;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Objects;

public class SocketWriter {
  public Socket socket = null;
  public OutputStream outputStream = null;

  public SocketWriter() {
  }

  /**
   * Each close is guarded separately, so a failure on the socket still lets the stream close.
   */
  public void close() {
    if (this.socket != null) {
      try {
        this.socket.close();
      } catch (IOException socketException) {
        socketException.printStackTrace();
      }
    }
    if (this.outputStream != null) {
      try {
        this.outputStream.close();
      } catch (IOException streamException) {
        streamException.printStackTrace();
      }
    }
  }

  public void connect(String port) throws IOException {
    // The port string must parse as an integer, otherwise NumberFormatException is thrown before
    // any socket exists.
    this.socket = new Socket("127.0.0.1", Integer.parseInt(port));
    this.outputStream = this.socket.getOutputStream();
  }

  public void write(byte[] buffer, int offset, int length) throws IOException {
    Objects.requireNonNull(this.outputStream).write(buffer, offset, length);
  }
}
