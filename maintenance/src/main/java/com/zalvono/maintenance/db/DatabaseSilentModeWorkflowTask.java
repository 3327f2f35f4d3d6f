/*
 * Brings the database to ACTIVE without user input while holding a database lock. It first waits
 * for the database to come up, then loops, applying the single repair step the current status
 * names and re-reading the status after each success. Steps that need root credentials fail at
 * once when none are configured. The method returns true only when the status reaches ACTIVE with
 * no error message; an error, an unhandled status or an exception gives false.
 */
package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeSilentModeWorkflowTask;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This workflow task looks at the database state and determines if any steps are required. It will perform those steps and report whether it
 * succeeded.
 */
public class DatabaseSilentModeWorkflowTask implements MaintenanceModeSilentModeWorkflowTask {
  private static final Logger logger = LoggerFactory.getLogger(DatabaseSilentModeWorkflowTask.class);

  private final ZalvonoConfiguration configuration;

  private final MaintenanceModeDatabaseService databaseService;

  @Inject
  public DatabaseSilentModeWorkflowTask(ZalvonoConfiguration configuration, MaintenanceModeDatabaseService databaseService) {
    this.configuration = configuration;
    this.databaseService = databaseService;
  }

  @Override
  public boolean perform() {
    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();
    String rootUsername = configuration.databaseRootUsername();
    String rootPassword = configuration.databaseRootPassword();

    // If we have defined a root user, that's the account we take the lock with. Otherwise, the user.
    String lockUsername = rootUsername != null ? rootUsername : username;
    // The lock is taken as root when a root user is configured, and the flag passed below tells
    // lockDatabase which kind of account it is.
    String lockPassword = rootUsername != null ? rootPassword : password;

    // Try-with-resources releases the lock on every exit, including the early return false
    // statements and exceptions.
    try (MaintenanceModeDatabaseService.DatabaseLock ignore = databaseService.lockDatabase(lockUsername, lockPassword, rootUsername != null)) {
      // Find the database status and handle as required
      MaintenanceModeDatabaseService.DatabaseStatusResult databaseStatusResult = waitForIt(() -> databaseService.determineDatabaseStatus(rootUsername, rootPassword, true));

      String dbResult = null;
      // The loop ends when a step sets dbResult to an error or the status becomes ACTIVE. Because
      // each success re-reads the status, a run can go from NO_DATABASE to ACTIVE in one call.
      while (dbResult == null && databaseStatusResult.status != DatabaseStatus.ACTIVE) {
        switch (databaseStatusResult.status) {
          case NO_DATABASE:
            // Creating a database needs root credentials, so without them the task gives up
            // instead of trying.
            if (rootUsername == null) {
              logger.error("Silent configuration was unable to complete db configuration. Current state [" + databaseStatusResult.status + "]");
              return false;
            }

            dbResult = databaseService.createDatabase(rootUsername, rootPassword);
            if (dbResult == null) {
              databaseStatusResult = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
            }
            break;
          case NO_SCHEMA:
            dbResult = databaseService.createSchema();
            if (dbResult == null) {
              databaseStatusResult = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
            }
            break;
          case OLD_VERSION:
            // Here OLD_VERSION is upgraded automatically, whereas the interactive action treats it
            // as an error.
            dbResult = databaseService.upgrade();
            if (dbResult == null) {
              databaseStatusResult = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
            }
            break;
          case ORDINARY_USER_MISSING:
            if (rootUsername == null) {
              logger.error("Silent configuration was unable to complete db configuration. Current state [" + databaseStatusResult.status + "]");
              return false;
            }

            dbResult = databaseService.createOrdinaryUser(rootUsername, rootPassword);
            if (dbResult == null) {
              databaseStatusResult = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
            }
            break;
          case ORDINARY_USER_MISSING_PRIVS:
            if (rootUsername == null) {
              logger.error("Silent configuration was unable to complete db configuration. Current state [" + databaseStatusResult.status + "]");
              return false;
            }

            dbResult = databaseService.grantOrdinaryUser(rootUsername, rootPassword);
            if (dbResult == null) {
              databaseStatusResult = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
              // The grant reported success but the status did not change. Turning this into an
              // error ends the loop, which would otherwise grant again forever.
              if (databaseStatusResult.status == DatabaseStatus.ORDINARY_USER_MISSING_PRIVS) {
                dbResult = "Unable to grant access to the configured user [" + configuration.databaseUsername() + "] perhaps the user already exists with other credentials or other database issues exist.";
              }
            }
            break;
          default:
            // This covers DOWN, BAD_URL, BAD_CONNECTION, MYSQL_DRIVER_MISSING and NOT_CONFIGURED;
            // setting dbResult ends the loop.
            dbResult = "Silent configuration was unable to complete db configuration. Current state [" + databaseStatusResult.status + "]";
            break;
        }
      }

      if (dbResult != null) {
        logger.error(dbResult);
        return false;
      }

      return true;
    } catch (Exception e) {
      logger.error("Encountered an error while running silent mode", e);
    }

    return false;
  }

  private MaintenanceModeDatabaseService.DatabaseStatusResult waitForIt(Supplier<MaintenanceModeDatabaseService.DatabaseStatusResult> supplier) {
    MaintenanceModeDatabaseService.DatabaseStatusResult databaseStatusResult = null;
    // 100 attempts with 10-second sleeps allow about 1000 seconds (roughly 16.7 minutes) of
    // waiting. After that, the last DOWN result is returned and the loop's default branch reports
    // it.
    int attempts = 100;
    for (int i = 0; i < attempts; i++) {
      databaseStatusResult = supplier.get();

      if (databaseStatusResult.status != DatabaseStatus.DOWN) {
        return databaseStatusResult;
      }

      if (databaseStatusResult.errorMessage == null) {
        logger.info("Attempt {} of {}. Patiently waiting for database to become available [{}].", i + 1, attempts, databaseStatusResult.status);
      } else {
        logger.info("Attempt {} of {}. Patiently waiting for database to become available [{}]. Error [{}].", i + 1, attempts, databaseStatusResult.status,
            databaseStatusResult.errorMessage);
      }

      try {
        Thread.sleep(10_000);
      } catch (InterruptedException e) {
        // The interrupt flag is restored and the last DOWN result is returned at once, without
        // further attempts.
        Thread.currentThread().interrupt();
        return databaseStatusResult;
      }
    }

    return databaseStatusResult;
  }
}
