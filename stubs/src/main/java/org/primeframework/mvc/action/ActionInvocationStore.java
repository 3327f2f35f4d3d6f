/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.action;

/**
 * Holds the action invocation of the current request.
 */
public class ActionInvocationStore {
  private ActionInvocation current;

  public ActionInvocation getCurrent() {
    return current;
  }

  public void setCurrent(ActionInvocation current) {
    this.current = current;
  }
}
