/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.security;

import java.util.Set;

import org.primeframework.mvc.action.ActionInvocationStore;
import org.primeframework.mvc.http.HTTPRequest;

/**
 * A security scheme for API keys sent in the Authorization header.
 */
public abstract class AbstractAPISecurityScheme implements SecurityScheme {
  protected final ActionInvocationStore actionInvocationStore;

  protected final HTTPRequest request;

  protected AbstractAPISecurityScheme(ActionInvocationStore actionInvocationStore, HTTPRequest request) {
    this.actionInvocationStore = actionInvocationStore;
    this.request = request;
  }

  /**
   * Lets the request through or refuses it.
   *
   * @throws UnauthenticatedException Without an API key, or when allowedMethods knows no such key.
   * @throws UnauthorizedException    When the key does not allow the request's method on the action's URI.
   */
  @Override
  public void handle() {
    String key = request.getHeader("Authorization");
    if (key == null || key.isBlank()) {
      throw new UnauthenticatedException();
    }

    if (!allowedMethods(key, actionInvocationStore.getCurrent().actionURI).contains(request.getMethod())) {
      throw new UnauthorizedException();
    }
  }

  protected abstract Set<String> allowedMethods(String authenticationKey, String actionURI);
}
