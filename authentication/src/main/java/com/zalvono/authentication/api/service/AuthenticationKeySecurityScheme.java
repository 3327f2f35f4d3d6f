/*
 * Works out which HTTP methods an API request may use on an action URI, based on the
 * authentication key it carries. Keys come from the injected cache, and an unknown key is rejected
 * as unauthenticated. A known key is checked first against the key endpoint, then against its
 * per-URI permissions.
 */
package com.zalvono.authentication.api.service;

import com.google.inject.Inject;
import com.zalvono.authentication.api.domain.AuthenticationKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.primeframework.mvc.action.ActionInvocationStore;
import org.primeframework.mvc.http.HTTPRequest;
import org.primeframework.mvc.security.AbstractAPISecurityScheme;
import org.primeframework.mvc.security.UnauthenticatedException;

public class AuthenticationKeySecurityScheme extends AbstractAPISecurityScheme {
  private static final Set<String> ALL_METHODS = new HashSet<>(Arrays.asList("GET", "POST", "PUT", "DELETE", "OPTIONS", "TRACE", "HEAD", "CONNECT", "PATCH"));

  private final AuthenticationKeyCache cache;

  @Inject
  public AuthenticationKeySecurityScheme(ActionInvocationStore actionInvocationStore, HTTPRequest request, AuthenticationKeyCache cache) {
    super(actionInvocationStore, request);
    this.cache = cache;
  }

  @Override
  protected Set<String> allowedMethods(String authenticationKey, String actionURI) {
    AuthenticationKey key = getAuthenticationKey(authenticationKey);
    if (key == null) {
      throw new UnauthenticatedException();
    }

    String apiKeyEndpoint = apiKeyEndpoint();
    if (actionURI.equals(apiKeyEndpoint)) {
      // Only key managers may call the key endpoint. Other keys get an empty set, which allows no
      // method.
      return key.keyManager ? ALL_METHODS : Collections.emptySet();
    }

    // A key without a permissions object is unrestricted.
    if (key.permissions == null) {
      return ALL_METHODS;
    }

    Set<String> methods = key.permissions.endpoints.get(actionURI);
    if (methods == null) {
      return Collections.emptySet();
    }

    return methods;
  }

  /**
   * Returns null here, and String.equals(null) is false, so the key-endpoint rule applies only
   * when a subclass overrides this.
   */
  protected String apiKeyEndpoint() {
    return null;
  }

  protected AuthenticationKey getAuthenticationKey(String authenticationKey) {
    return cache.get(authenticationKey);
  }
}
