/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of the current request, shown by its view.
 */
public class MessageStore {
  public final Map<String, List<String>> fieldMessages = new LinkedHashMap<>();

  public final List<String> generalMessages = new ArrayList<>();

  public void addFieldMessage(String field, String message) {
    fieldMessages.computeIfAbsent(field, key -> new ArrayList<>()).add(message);
  }

  public void addGeneralMessage(String message) {
    generalMessages.add(message);
  }
}
