/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.action.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an action, served at the URI of its package path and class name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Action {
  /**
   * Another action may be served at the same URI in its place.
   */
  boolean overridable() default false;

  boolean requiresAuthentication() default false;

  /**
   * The name of the security scheme that lets a request through.
   */
  String scheme() default "";
}
