package com.zalvono.maintenance;

import com.google.inject.Injector;

public class MaintenanceModeThreadSafeHelper {
  /**
   * @return The current stage, computed while holding the MaintenanceModeSingleton.
   */
  public static String getStage(Injector injector) {
    synchronized (injector.getInstance(MaintenanceModeSingleton.class)) {
      return injector.getInstance(MaintenanceModeWorkflow.class).getCurrentStage();
    }
  }
}
