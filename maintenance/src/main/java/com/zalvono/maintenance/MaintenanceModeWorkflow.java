package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.zalvono.configuration.ZalvonoConfiguration;

import java.util.Set;

/**
 * Runs the maintenance mode tasks in the order they are bound.
 */
public class MaintenanceModeWorkflow {
  private final ZalvonoConfiguration configuration;

  private final Set<MaintenanceModeInteractiveWorkflowTask> interactiveTasks;

  private final boolean logInfoMessages;

  private final Set<MaintenanceModeSilentModeWorkflowTask> silentTasks;

  @Inject
  public MaintenanceModeWorkflow(ZalvonoConfiguration configuration, Set<MaintenanceModeInteractiveWorkflowTask> interactiveTasks,
                                 Set<MaintenanceModeSilentModeWorkflowTask> silentTasks, @Named("maintenance-mode.log-info-messages") boolean logInfoMessages) {
    this.configuration = configuration;
    this.interactiveTasks = interactiveTasks;
    this.silentTasks = silentTasks;
    this.logInfoMessages = logInfoMessages;
  }

  public String getCurrentStage() {
    return getCurrentStage(logInfoMessages);
  }

  /**
   * @return The page of the first task that names one, or /maintenance-mode-done when none does.
   */
  public String getCurrentStage(boolean logInfoMessages) {
    for (MaintenanceModeInteractiveWorkflowTask task : interactiveTasks) {
      String stage = task.perform(logInfoMessages);
      if (stage != null) {
        return stage;
      }
    }

    return "/maintenance-mode-done";
  }

  /**
   * Runs the silent tasks when the silent-mode setting is true.
   *
   * @return False when a task failed.
   */
  public boolean performSilentConfiguration() {
    if (!configuration.getBooleanProperty("silent-mode", false, new StringBuilder())) {
      return true;
    }

    for (MaintenanceModeSilentModeWorkflowTask task : silentTasks) {
      if (!task.perform()) {
        return false;
      }
    }

    return true;
  }
}
