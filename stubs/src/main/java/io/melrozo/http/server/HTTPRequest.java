/*
 * Stand-in for the HTTP server's request (not served by any registry): the members that this
 * project calls, written from its callers.
 */
package io.melrozo.http.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HTTPRequest {
  public final Map<String, List<String>> parameters = new LinkedHashMap<>();

  /**
   * Header names in lower case.
   */
  public final Map<String, String> headers = new LinkedHashMap<>();

  public String contextPath = "";

  public String method;

  public String path;

  public String getContextPath() {
    return contextPath;
  }

  public String getHeader(String name) {
    return headers.get(name.toLowerCase());
  }

  public String getMethod() {
    return method;
  }

  public String getPath() {
    return path;
  }
}
