package com.zalvono.app;

import com.zalvono.maintenance.BaseMaintenanceModePrimeMain;
import com.zalvono.maintenance.MaintenanceModeModules;

/**
 * The program: maintenance mode until the database is ready, then the main module.
 */
public class Main extends BaseMaintenanceModePrimeMain {
  public static void main(String... args) {
    Instance = new Main();
    Instance.start();
  }

  @Override
  protected MaintenanceModeModules getMaintenanceModeModules() {
    return new AppModules();
  }
}
