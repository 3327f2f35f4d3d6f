package com.zalvono.authentication.api.domain;

import java.util.Map;
import java.util.Set;

/**
 * An API key. A key without permissions may call every endpoint with every method.
 */
public class AuthenticationKey {
  public String key;

  public boolean keyManager;

  public Permissions permissions;

  public static class Permissions {
    /**
     * The allowed methods of each endpoint's URI.
     */
    public Map<String, Set<String>> endpoints;
  }
}
