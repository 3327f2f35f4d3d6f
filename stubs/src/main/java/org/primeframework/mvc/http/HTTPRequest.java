/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.http;

/**
 * The web framework's view of the HTTP server's request.
 */
public class HTTPRequest extends io.melrozo.http.server.HTTPRequest {
}
