/*
 * Stand-in for the web MVC framework's query string builder (not served by any registry): the
 * members that this project calls, written from its callers.
 */
package org.primeframework.mvc.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class QueryStringBuilder {
  private final StringBuilder uri;

  private QueryStringBuilder(String uri) {
    this.uri = new StringBuilder(uri);
  }

  public static QueryStringBuilder builder(String uri) {
    return new QueryStringBuilder(uri);
  }

  public String build() {
    return uri.toString();
  }

  /**
   * Appends name=value, both URL-encoded; a null value is left out.
   */
  public QueryStringBuilder with(String name, Object value) {
    if (value != null) {
      uri.append(uri.indexOf("?") == -1 ? '?' : '&')
         .append(URLEncoder.encode(name, StandardCharsets.UTF_8))
         .append('=')
         .append(URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
    }

    return this;
  }
}
