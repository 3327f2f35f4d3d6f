/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.security;

/**
 * The request carries no valid credentials; the action's "unauthenticated" result answers it.
 */
public class UnauthenticatedException extends RuntimeException {
}
