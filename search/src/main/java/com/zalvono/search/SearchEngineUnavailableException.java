package com.zalvono.search;

/**
 * The search engine could not be reached.
 */
public class SearchEngineUnavailableException extends RuntimeException {
  public SearchEngineUnavailableException(Throwable cause) {
    super(cause);
  }
}
