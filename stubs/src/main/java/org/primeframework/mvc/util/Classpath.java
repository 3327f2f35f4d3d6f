/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.util;

import java.io.File;
import java.util.List;

/**
 * The class path entries that the program was started with.
 */
public class Classpath {
  private final List<String> names;

  private Classpath(List<String> names) {
    this.names = names;
  }

  public static Classpath getCurrentClassPath() {
    return new Classpath(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
  }

  public List<String> getNames() {
    return names;
  }
}
