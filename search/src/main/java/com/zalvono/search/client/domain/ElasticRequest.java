package com.zalvono.search.client.domain;

/**
 * The JSON body of a request; callers extend it with the fields they send.
 */
public class ElasticRequest {
}
