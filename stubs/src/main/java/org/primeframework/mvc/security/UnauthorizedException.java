/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.security;

/**
 * The credentials do not allow the request; the action's "unauthorized" result answers it.
 */
public class UnauthorizedException extends RuntimeException {
}
