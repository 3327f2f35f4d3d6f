/*
 * Runs the interactive database setup step. GET pre-fills a form from the current configuration
 * and a freshly generated password. POST validates the fields, writes a JDBC URL and credentials
 * to the configuration, then moves the database toward ACTIVE. Each repair step (create database,
 * create ordinary user, grant privileges, create schema) runs only when the latest status names
 * it, and the status is re-read after every success, so one submission can pass through several
 * steps. Any failure returns "input" with a general error. prepareForm fills in the configuration
 * file path for display.
 */
package com.zalvono.maintenance.action;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.MaintenanceModeSingleton;
import com.zalvono.maintenance.MaintenanceModeThreadSafeHelper;
import com.zalvono.maintenance.db.DatabaseStatus;
import com.zalvono.maintenance.db.JDBCMaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.JDBCURL;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.control.form.annotation.FormPrepareMethod;
import org.primeframework.mvc.message.MessageStore;
import org.primeframework.mvc.message.l10n.MessageProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks for database credentials for a user with sufficient rights to create a user and schema.
 */
@Action(overridable = true)
public class MaintenanceModeDatabaseConfigurationAction extends BaseMaintenanceModeAction {
  private static final Logger logger = LoggerFactory.getLogger(MaintenanceModeDatabaseConfigurationAction.class);

  private final MaintenanceModeDatabaseService databaseService;

  public DatabaseConfiguration database = new DatabaseConfiguration();

  public boolean mysqlDriverExists;

  public String rootPassword;

  public String rootUsername;

  @Inject
  public MaintenanceModeDatabaseConfigurationAction(ZalvonoConfiguration configuration, Injector injector, MessageProvider messageProvider, MessageStore messageStore,
                                                    MaintenanceModeSingleton singleton, MaintenanceModeDatabaseService databaseService) {
    super(configuration, injector, messageProvider, messageStore, singleton);
    this.databaseService = databaseService;
    // The static driver flag is copied once at construction so the form can show whether the MySQL
    // driver is loaded.
    this.mysqlDriverExists = JDBCMaintenanceModeDatabaseService.MysqlDriverExists;
  }

  public String get() {
    String stage = MaintenanceModeThreadSafeHelper.getStage(injector);
    // When the shared stage is another step, this returns "success" so the framework moves on;
    // only the database stage renders this form.
    if (!"/maintenance-mode-database-configuration".equals(stage)) return "success";

    // Defaults are built only on GET, so a failed POST re-renders with the values the user
    // submitted rather than new ones.
    buildDatabaseConfiguration();

    return "input";
  }

  public String post() {
    // Ensure we are at the correct step.
    String stage = MaintenanceModeThreadSafeHelper.getStage(injector);
    if (!"/maintenance-mode-database-configuration".equals(stage)) return "success";

    // The new URL and credentials are saved before any status check, so determineDatabaseStatus
    // below tests the submitted settings and not the old ones.
    if (!validateAndUpdate()) return "input";

    // Check current status.
    MaintenanceModeDatabaseService.DatabaseStatusResult result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    // These statuses cannot be repaired from this step. The status in brackets becomes the message
    // key, and the service's error text is shown with it.
    if (result.status == DatabaseStatus.BAD_CONNECTION || result.status == DatabaseStatus.DOWN || result.status == DatabaseStatus.MYSQL_DRIVER_MISSING) {
      addGeneralError("[" + result.status + "]", result.errorMessage);
      return "input";
    }

    // The blocks run in a fixed order and each one re-reads the status, so a single POST can chain
    // steps. For example, NO_DATABASE leads to createDatabase, then ORDINARY_USER_MISSING leads to
    // createOrdinaryUser, and so on until ACTIVE.
    if (result.status == DatabaseStatus.NO_DATABASE) {
      String errorMessage = databaseService.createDatabase(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_DATABASE_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[1] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.ORDINARY_USER_MISSING) {
      String errorMessage = databaseService.createOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[CREATE_USER_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[2] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    if (result.status == DatabaseStatus.ORDINARY_USER_MISSING_PRIVS) {
      String errorMessage = databaseService.grantOrdinaryUser(rootUsername, rootPassword);
      if (errorMessage != null) {
        addGeneralError("[GRANT_USER_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[3] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // Unlike the steps above, createSchema is called without the root credentials.
    if (result.status == DatabaseStatus.NO_SCHEMA) {
      String errorMessage = databaseService.createSchema();
      if (errorMessage != null) {
        addGeneralError("[CREATE_SCHEMA_FAILED]", errorMessage);
        return "input";
      }

      logger.info("[4] Request an update to the database status using root credentials.");
      result = databaseService.determineDatabaseStatus(rootUsername, rootPassword, true);
    }

    // Anything still not ACTIVE ends here and is shown with its status, including OLD_VERSION and
    // statuses such as BAD_URL that no block above handles.
    if (result.status != DatabaseStatus.ACTIVE) {
      logger.error("Unexpected error is " + result.status);
      addGeneralError("[" + result.status + "]", result.errorMessage);
      return "input";
    }

    return "success";
  }

  @FormPrepareMethod
  public void prepareForm() {
    try {
      // toRealPath resolves links and needs the file to exist. If it throws, the absolute path is
      // used instead, which does not touch the file system.
      database.configurationFile = configuration.configurationFile().toRealPath().toString();
    } catch (IOException e) {
      database.configurationFile = configuration.configurationFile().toAbsolutePath().toString();
    }
  }

  /**
   * Every missing field is recorded before returning, so the user sees all errors at once. The
   * port is an Integer and is only checked for null.
   */
  public boolean validateAndUpdate() {
    boolean error = false;
    if (database.dbType == null || database.dbType.isBlank()) {
      addFieldError("database.dbType", "[missing]database.dbType");
      error = true;
    }

    if (database.host == null || database.host.isBlank()) {
      addFieldError("database.host", "[missing]database.host");
      error = true;
    }

    if (database.port == null) {
      addFieldError("database.port", "[missing]database.port");
      error = true;
    }

    if (database.database == null || database.database.isBlank()) {
      addFieldError("database.database", "[missing]database.database");
      error = true;
    }

    if (database.username == null || database.username.isBlank()) {
      addFieldError("database.username", "[missing]database.username");
      error = true;
    }

    if (database.password == null || database.password.isBlank()) {
      addFieldError("database.password", "[missing]database.password");
      error = true;
    }

    if (error) return false;

    // Build database.url
    String url = "jdbc:" + database.dbType + "://" + database.host + ":" + database.port + "/" + database.database;
    if (database.dbType.equals("mysql")) {
      url += "?serverTimezone=UTC";
      if (database.ssl) {
        url += "&useSSL=true&verifyServerCertificate=true&allowPublicKeyRetrieval=true";
      } else {
        url += "&useSSL=false&allowPublicKeyRetrieval=true";
      }
    }

    // The old "database.user" key is dropped so that only database.username remains after the
    // update below.
    String deprecatedKey = "database.user";
    if (configuration.properties().containsKey(deprecatedKey)) {
      configuration.delete(deprecatedKey);
    }

    Map<String, Object> properties = new HashMap<>();
    properties.put("database.url", url);
    properties.put("database.username", database.username);
    properties.put("database.password", database.password);

    // If the configuration cannot be written, the root-credential test is skipped and the form is
    // shown again.
    if (!configuration.update(properties)) {
      addGeneralError("[configuration-error]");
      return false;
    }

    // At this point we may have changed the database.url - we now want to test the new url with the root credentials
    // just to see that the credentials are valid. This may fail if we have MySQL and the driver is not present.
    if (rootUsername != null && !databaseService.testRootConnection(rootUsername, rootPassword)) {
      addGeneralError("[connection-failed-superuser-credentials]");
      return false;
    }

    return true;
  }

  private void buildDatabaseConfiguration() {
    // 32 random bytes in URL-safe Base64 without padding yield a 43-character password, since 256
    // bits at 6 bits per character round up to 43.
    SecureRandom random = new SecureRandom();
    byte[] buf = new byte[32];
    random.nextBytes(buf);
    database.password = Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
    database.username = configuration.databaseUsername();

    // If the stored URL cannot be parsed (create returns null), the host, port, type and database
    // stay null and the user must enter them.
    JDBCURL jdbcUrl = JDBCURL.create(configuration.databaseURL());
    if (jdbcUrl != null) {
      database.port = jdbcUrl.port;
      database.host = jdbcUrl.host;
      database.dbType = jdbcUrl.dbType;
      database.database = jdbcUrl.database;
    }
  }

  /**
   * Bound to the form. ssl changes only MySQL URLs, and configurationFile is filled by prepareForm
   * for display and is never written to the configuration.
   */
  public static class DatabaseConfiguration {
    public String configurationFile;

    public String database;

    public String dbType;

    public String host;

    public String password;

    public Integer port;

    public boolean ssl;

    public String username;
  }
}
