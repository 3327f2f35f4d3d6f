package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;

/**
 * Maintenance mode runs at start unless the maintenance-mode.enabled setting is false.
 */
public class MaintenanceModeEnabledChecker {
  private final ZalvonoConfiguration configuration;

  @Inject
  public MaintenanceModeEnabledChecker(ZalvonoConfiguration configuration) {
    this.configuration = configuration;
  }

  public boolean isEnabled() {
    return configuration.getBooleanProperty("maintenance-mode.enabled", true, new StringBuilder());
  }
}
