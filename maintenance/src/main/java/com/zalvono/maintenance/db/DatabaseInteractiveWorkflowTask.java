package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.zalvono.maintenance.MaintenanceModeInteractiveWorkflowTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks at the database state and returns the next interactive mode step. This step will be one of:
 * <ul>
 *   <li>No steps required</li>
 *   <li>Database configuration</li>
 *   <li>Upgrade Your existing Install</li>
 * </ul>
 */
public class DatabaseInteractiveWorkflowTask implements MaintenanceModeInteractiveWorkflowTask {
  private static final Logger logger = LoggerFactory.getLogger(DatabaseInteractiveWorkflowTask.class);

  private final MaintenanceModeDatabaseService databaseService;

  @Inject
  public DatabaseInteractiveWorkflowTask(MaintenanceModeDatabaseService databaseService) {
    this.databaseService = databaseService;
  }

  @Override
  public String perform(boolean logInfoMessages) {

    // Find the database status and handle as required.
    MaintenanceModeDatabaseService.DatabaseStatusResult result = databaseService.determineDatabaseStatus(null, null, logInfoMessages);
    logger.debug("Determine database status : " + result.status + (result.errorMessage == null ? "" : " [" + result.errorMessage + "]"));
    switch (result.status) {
      case BAD_CONNECTION:
      case BAD_URL:
      case DOWN:
      case MYSQL_DRIVER_MISSING:
      case NO_DATABASE:
      case NO_SCHEMA:
      case NOT_CONFIGURED:
      case ORDINARY_USER_MISSING_PRIVS:
      case ORDINARY_USER_MISSING:
        return "/maintenance-mode-database-configuration";
      case OLD_VERSION:
        return "/maintenance-mode-upgrade";
      default:
        // Continue
    }

    return null;
  }
}
