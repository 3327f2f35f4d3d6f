/*
 * Stand-in for the HTTP server's response (not served by any registry): the members that this
 * project calls, written from its callers. The answer is held here until the request is handled.
 */
package io.melrozo.http.server;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPResponse {
  public final ByteArrayOutputStream body = new ByteArrayOutputStream();

  public final Map<String, String> headers = new LinkedHashMap<>();

  public int status = 200;

  public void sendRedirect(String uri) {
    status = 302;
    headers.put("Location", uri);
  }
}
