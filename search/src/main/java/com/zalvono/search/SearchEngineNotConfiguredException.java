package com.zalvono.search;

/**
 * No REST client was given to the search client.
 */
public class SearchEngineNotConfiguredException extends RuntimeException {
}
