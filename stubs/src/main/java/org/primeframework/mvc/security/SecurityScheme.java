/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.security;

/**
 * Lets a request through to an action that requires authentication, or refuses it. Schemes are bound
 * by name in a MapBinder&lt;String, SecurityScheme&gt;, the name that @Action(scheme) gives.
 */
public interface SecurityScheme {
  void handle();
}
