package com.zalvono.search;

import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;

/**
 * The search engine answered with a status of 300 or greater.
 */
public class SearchEngineRequestFailedException extends RuntimeException {
  public final Response response;

  public final int statusCode;

  public SearchEngineRequestFailedException(ResponseException e) {
    super(e);
    this.response = e.getResponse();
    this.statusCode = response.getStatusLine().getStatusCode();
  }
}
