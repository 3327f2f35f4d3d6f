/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.action;

/**
 * The action that serves the current request, and the URI it is served at.
 */
public class ActionInvocation {
  public final Object action;

  public final String actionURI;

  public ActionInvocation(Object action, String actionURI) {
    this.action = action;
    this.actionURI = actionURI;
  }
}
