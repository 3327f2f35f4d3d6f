/*
 * Stand-in for the HTTP server's settings (not served by any registry): the members that this
 * project calls, written from its callers.
 */
package io.melrozo.http.server;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class HTTPServerConfiguration {
  public final List<HTTPListenerConfiguration> listeners = new ArrayList<>();

  /**
   * Kept, not applied: the JDK's HTTP server that serves in this stand-in has no such setting per server.
   */
  public Duration clientTimeout;

  public HTTPServerConfiguration withClientTimeout(Duration clientTimeout) {
    this.clientTimeout = clientTimeout;
    return this;
  }

  public HTTPServerConfiguration withListener(HTTPListenerConfiguration listener) {
    listeners.add(listener);
    return this;
  }
}
