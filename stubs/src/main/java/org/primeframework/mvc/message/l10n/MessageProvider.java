/*
 * Stand-in for the web MVC framework (not served by any registry): the members that this project
 * calls, written from its callers.
 */
package org.primeframework.mvc.message.l10n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages from the bundle named "messages" on the class path.
 */
public class MessageProvider {
  /**
   * @throws java.util.MissingResourceException When the bundle has no such key.
   */
  public String getMessage(String key, Object... args) {
    return MessageFormat.format(ResourceBundle.getBundle("messages").getString(key), args);
  }
}
