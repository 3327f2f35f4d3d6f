package com.zalvono.search;

/**
 * The answer of the search engine could not be parsed.
 */
public class SearchEngineResponseException extends RuntimeException {
  public SearchEngineResponseException(Throwable cause) {
    super(cause);
  }
}
