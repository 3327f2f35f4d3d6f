/*
 * Gives the maintenance-mode actions the configuration and injector they share, and turns message
 * codes into localized messages kept in the MessageStore for the view. Subclasses pass the
 * injected objects to this constructor, then call addFieldError or addGeneralError while handling
 * a request.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Injector;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeSingleton;

import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;

/**
 * An action of the maintenance mode; its errors become messages of the "messages" bundle, shown by its view.
 */
public abstract class BaseMaintenanceModeAction {
  protected final ZalvonoConfiguration configuration;

  protected final Injector injector;

  private final MessageProvider messageProvider;

  private final MessageStore messageStore;

  protected BaseMaintenanceModeAction(ZalvonoConfiguration configuration, Injector injector, MessageProvider messageProvider, MessageStore messageStore,
                                      MaintenanceModeSingleton singleton) {
    this.configuration = configuration;
    this.injector = injector;
    this.messageProvider = messageProvider;
    this.messageStore = messageStore;
  }

  protected void addFieldError(String field, String code) {
    // The code is resolved through the MessageProvider before it is stored, so the store holds the
    // localized text, attached to the named form field.
    messageStore.addFieldMessage(field, messageProvider.getMessage(code));
  }

  protected void addGeneralError(String code, Object... args) {
    // The args fill the placeholders of the message for the code; MaintenanceModeUpgradeAction
    // passes the upgrade's error text this way.
    messageStore.addGeneralMessage(messageProvider.getMessage(code, args));
  }
}
