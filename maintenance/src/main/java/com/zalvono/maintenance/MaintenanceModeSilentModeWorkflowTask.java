package com.zalvono.maintenance;

public interface MaintenanceModeSilentModeWorkflowTask {
  /**
   * @return Whether the task completed.
   */
  boolean perform();
}
