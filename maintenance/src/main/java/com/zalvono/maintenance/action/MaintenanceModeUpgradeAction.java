/*
 * Serves the upgrade page of the maintenance mode. A GET fills in the schema version read from the
 * database and the newest version known to DatabaseJAR for the view, and a POST runs the upgrade
 * through MaintenanceModeDatabaseService. Both first ask MaintenanceModeThreadSafeHelper for the
 * current stage and return success at once when that stage is not this page, so the page only
 * reads or changes the database while the upgrade is the pending step.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.jdbc.JDBCTools;
import com.zalvono.jdbc.Select;
import com.zalvono.maintenance.MaintenanceModeSingleton;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.db.DatabaseJAR;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.VersionSelect;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;

/**
 * Shows the database's version and the version of the newest migration, and runs the migrations.
 */
@Action
public class MaintenanceModeUpgradeAction extends BaseMaintenanceModeAction {
  private final MaintenanceModeDatabaseService databaseService;

  private final String versionSelect;

  public String databaseVersion;

  public String latestVersion;

  @Inject
  public MaintenanceModeUpgradeAction(ZalvonoConfiguration configuration, Injector injector, MessageProvider messageProvider, MessageStore messageStore,
                                      MaintenanceModeSingleton singleton, MaintenanceModeDatabaseService databaseService, @VersionSelect String versionSelect) {
    super(configuration, injector, messageProvider, messageStore, singleton);
    this.databaseService = databaseService;
    this.versionSelect = versionSelect;
  }

  public String get() throws IOException, SQLException {
    // Computing the stage runs the interactive tasks under the shared lock; for any other stage
    // the database is neither read nor changed.
    if (!"/maintenance-mode-upgrade".equals(MaintenanceModeThreadSafeHelper.getStage(injector))) return "success";

    latestVersion = new DatabaseJAR().latestVersion().toString();
    // A direct JDBC connection from the configured URL and credentials, closed by
    // try-with-resources once the version is read; an SQLException goes to the caller.
    try (Connection connection = DriverManager.getConnection(configuration.databaseURL(), configuration.databaseUsername(), configuration.databasePassword())) {
      databaseVersion = new Select(connection, versionSelect).singleResult(rs -> JDBCTools.get(rs, 1).toString());
    }

    return "input";
  }

  public String post() throws IOException, SQLException {
    if (!"/maintenance-mode-upgrade".equals(MaintenanceModeThreadSafeHelper.getStage(injector))) return "success";

    String errorMessage = databaseService.upgrade();
    if (errorMessage != null) {
      // The service returns null on success; any other value is its error text, which becomes the
      // argument of the [UPGRADE_FAILED] message.
      addGeneralError("[UPGRADE_FAILED]", errorMessage);
      // Reading both versions again lets the input page be shown with the error and with whatever
      // version the failed upgrade left behind.
      return get();
    }

    return "success";
  }
}
