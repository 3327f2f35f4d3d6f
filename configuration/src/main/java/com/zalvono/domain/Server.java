package com.zalvono.domain;

import java.net.URL;

/**
 * A server named by its URL in the configuration.
 */
public class Server {
  public URL url;

  public Server(URL url) {
    this.url = url;
  }
}
