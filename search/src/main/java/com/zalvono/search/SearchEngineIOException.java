package com.zalvono.search;

/**
 * Reading an answer of the search engine failed.
 */
public class SearchEngineIOException extends RuntimeException {
  public SearchEngineIOException(Throwable cause) {
    super(cause);
  }
}
