/*
 * Wraps one socket, fetching its input and output streams once in the constructor and returning
 * them through the getters. close sets the closed flag first, then closes the input stream, the
 * output stream and the socket in turn, ignoring any failure.
 */
package org.quavilia.taxi42.passenger2.models;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ConnectionInfo {

  private Socket socket;
  private InputStream inputStream;
  private OutputStream outputStream;
  private boolean closed;

  /**
   * An exception from getInputStream or getOutputStream propagates, so no instance is created.
   */
  public ConnectionInfo(Socket socket) throws Exception {
    this.socket = socket;
    inputStream = socket.getInputStream();
    outputStream = socket.getOutputStream();
    closed = false;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public OutputStream getOutputStream() {
    return outputStream;
  }

  public boolean isClosed() {
    return closed;
  }

  public void close() {
    closed = true;
    try {
      inputStream.close();
    }
    catch (Exception e) {
    }
    try {
      outputStream.close();
    }
    catch (Exception e) {
    }
    // After this the getters return null; a second close calls methods on these nulls, and each
    // resulting exception is caught and ignored.
    inputStream = null;
    outputStream = null;
    try {
      socket.close();
    }
    catch (Exception e) {
    }
    socket = null;
  }
}
