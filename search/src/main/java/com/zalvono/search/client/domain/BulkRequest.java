package com.zalvono.search.client.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a bulk request: each action, followed by its document where it has one.
 */
public class BulkRequest {
  public final List<Object> requests = new ArrayList<>();
}
