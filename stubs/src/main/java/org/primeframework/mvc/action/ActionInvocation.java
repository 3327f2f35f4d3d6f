/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.action;

/**
 * The URI that the action of the current request is served at.
 */
public class ActionInvocation {
  public final String actionURI;

  public ActionInvocation(String actionURI) {
    this.actionURI = actionURI;
  }
}
