/*
 * Stand-in for the HTTP server's listener settings (not served by any registry): the members that
 * this project calls, written from its callers.
 */
package io.melrozo.http.server;

public class HTTPListenerConfiguration {
  public final int port;

  public HTTPListenerConfiguration(int port) {
    this.port = port;
  }
}
