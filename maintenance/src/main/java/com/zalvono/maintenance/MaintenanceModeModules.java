package com.zalvono.maintenance;

import com.google.inject.Module;

/**
 * The Guice modules of each stage of the start.
 */
public interface MaintenanceModeModules {
  /**
   * Binds what MaintenanceModeEnabledChecker needs.
   */
  Module initialModule();

  /**
   * Binds the MaintenanceModeWorkflow and its interactive tasks, and the pages of the maintenance mode.
   *
   * @param logInfoMessages Whether the stage computations of the requests log their informational messages.
   */
  Module interactiveModeModule(boolean logInfoMessages);

  /**
   * The program once the database is ready.
   */
  Module mainModule();

  /**
   * Binds the MaintenanceModeWorkflow and its silent tasks.
   */
  Module silentModeModule();
}
