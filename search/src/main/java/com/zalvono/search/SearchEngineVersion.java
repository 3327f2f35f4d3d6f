/*
 * The major versions ElasticSearchClient can detect from a search engine's reported version
 * number.
 */
package com.zalvono.search;

public enum SearchEngineVersion {
  ELASTICSEARCH_6_X,
  ELASTICSEARCH_7_X
}
