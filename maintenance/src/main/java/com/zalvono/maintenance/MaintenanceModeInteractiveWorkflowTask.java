package com.zalvono.maintenance;

public interface MaintenanceModeInteractiveWorkflowTask {
  /**
   * @return The URI of the page where the user takes this task's next step, or null when it needs none.
   */
  String perform(boolean logInfoMessages);
}
