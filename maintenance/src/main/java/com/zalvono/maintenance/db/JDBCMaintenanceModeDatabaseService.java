package com.zalvono.maintenance.db;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.jdbc.JDBCTools;
import com.zalvono.jdbc.Select;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.SortedSet;
import java.util.function.Function;

import org.savantbuild.domain.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC implementation of the MaintenanceModeDatabaseService.
 */
public class JDBCMaintenanceModeDatabaseService implements MaintenanceModeDatabaseService {
  public static final boolean MysqlDriverExists;

  public static final boolean PostgresqlDriverExists;

  // Random id that identifies this node in the log messages
  private static final String LocalId;

  private static final Logger logger = LoggerFactory.getLogger(JDBCMaintenanceModeDatabaseService.class);

  private final ZalvonoConfiguration configuration;

  private final DatabaseJAR databaseJAR;

  private final String versionSelect;

  static {
    byte[] bytes = new byte[4];
    new SecureRandom().nextBytes(bytes);
    LocalId = Base64.getEncoder().withoutPadding().encodeToString(bytes);

    MysqlDriverExists = checkForClass("com.mysql.cj.jdbc.Driver");
    PostgresqlDriverExists = checkForClass("org.postgresql.Driver");
  }

  @Inject
  public JDBCMaintenanceModeDatabaseService(ZalvonoConfiguration configuration, @VersionSelect String versionSelect) throws IOException {
    this.configuration = configuration;
    this.versionSelect = versionSelect;
    this.databaseJAR = new DatabaseJAR();
  }

  private static boolean checkForClass(String className) {
    try {
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException cnfe) {
      return false;
    }
  }

  private static String getCanonicalPathName(Path path) {
    try {
      return path.toFile().getCanonicalPath();
    } catch (IOException ioe) {
      // We can't get the canonical path, or the folder doesn't exist, just use toString
      return path.toString();
    }
  }

  @Override
  public String createDatabase(String rootUsername, String rootPassword) {
    JDBCURL url = JDBCURL.create(configuration.databaseURL());
    String create;
    if (url.isMysql()) {
      create = String.format("CREATE DATABASE %s CHARACTER SET = 'utf8mb4' COLLATE = 'utf8mb4_bin'", url.database);
    } else {
      create = String.format("CREATE DATABASE %s ENCODING 'UTF-8' LC_CTYPE 'en_US.UTF-8' LC_COLLATE 'en_US.UTF-8' TEMPLATE template0", url.database);
    }

    String rootURL = url.rootDatabaseURL();
    String errorMessage = SQLExecutor.executeStatementWithError(rootURL, create, rootUsername, rootPassword, null);
    if (errorMessage != null && url.isPostgresql()) {
      create = String.format("CREATE DATABASE %s ENCODING 'UTF-8' LC_CTYPE 'English_United States' LC_COLLATE 'English_United States' TEMPLATE template0;", url.database);
      return SQLExecutor.executeStatementWithError(rootURL, create, rootUsername, rootPassword, null);
    }

    return errorMessage;
  }

  /**
   * Creates the ordinary user.
   *
   * @param rootUsername The database root username.
   * @param rootPassword The database root password.
   */
  @Override
  public String createOrdinaryUser(String rootUsername, String rootPassword) {
    JDBCURL url = JDBCURL.create(configuration.databaseURL());
    String rootURL = url.rootDatabaseURL();

    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();

    String create;
    Function<Exception, Boolean> exceptionHandler;
    if (url.isMysql()) {
      create = String.format("CREATE USER %s IDENTIFIED BY '%s'", username, password);
      exceptionHandler = (e) -> {
        if ((e.getCause() != null) && (e.getCause().getMessage().contains("failed"))) {
          logger.debug("Role [{}] already exists. Use existing role, password will remain unchanged.", username);
          return true;
        }

        // Unknown status, report
        logger.error("Exception caught creating the user [" + username + "]", e);
        return false;
      };
    } else {
      create = String.format("CREATE ROLE %s WITH LOGIN PASSWORD '%s'", username, password);
      exceptionHandler = (e) -> {
        if (isPostgreSQLUserExistsError(username, e)) {
          return true;
        }

        // Unknown status, report
        logger.error("Exception caught creating the user [" + username + "]", e);
        return false;
      };
    }

    return SQLExecutor.executeStatementWithError(rootURL, create, rootUsername, rootPassword, exceptionHandler);
  }

  /**
   * Creates the schema for MelroZo.
   */
  @Override
  public String createSchema() {
    // This just executes the schema script for the configured database type.
    JDBCURL url = JDBCURL.create(configuration.databaseURL());
    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();

    String errorMessage;
    if (url.isMysql()) {
      errorMessage = SQLExecutor.executeSQLScriptWithError(url.toString(), databaseJAR.mysqlScript, username, password);
    } else {
      errorMessage = SQLExecutor.executeSQLScriptWithError(url.toString(), databaseJAR.postgresqlScript, username, password);
    }

    return errorMessage;
  }

  /**
   * Determines if there is a database, user, schema and if there needs to be an upgrade.
   *
   * @param rootUsername    The database root username.
   * @param rootPassword    The database root password.
   * @param logInfoMessages Determines if some informational messages should be logged.
   * @return The result of the database status check.
   */
  @Override
  public DatabaseStatusResult determineDatabaseStatus(String rootUsername, String rootPassword, boolean logInfoMessages) {
    // Can't work with null jdbc url. Fail early.

    String url = configuration.databaseURL();
    if (url == null) {
      logger.error("Configuration [database.url] is missing.");
      return new DatabaseStatusResult(null, DatabaseStatus.NOT_CONFIGURED);
    }

    // Parse the url, and make sure it is what we expect.

    JDBCURL jdbcURL = JDBCURL.create(url);
    if (jdbcURL == null) {
      logger.error("Configuration [database.url] is invalid. It must begin with jdbc: and use either 'mysql' or 'postgresql' as the sub-protocol.");
      return new DatabaseStatusResult(null, DatabaseStatus.BAD_URL);
    }

    // If we have the MySQL URL, we must have the MySQL driver.

    if (jdbcURL.isMysql() && !MysqlDriverExists) {
      return new DatabaseStatusResult(null, DatabaseStatus.MYSQL_DRIVER_MISSING);
    }

    if (!canConnectViaSocket(jdbcURL)) {
      return new DatabaseStatusResult(null, DatabaseStatus.DOWN);
    }

    // Check that the root user can connect and that the ordinary user exists
    if (rootUsername != null) {
      try {
        Connection ignore = DriverManager.getConnection(url, rootUsername, rootPassword);
        if (ignore != null) {
          ignore.close();
        }
      } catch (SQLException e) {
        logger.debug("Unable to connect to the application database using the root username [" + rootUsername + "] to the URL [" + url + "]", e);
        return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.NO_DATABASE);
      }

      String rootURL = jdbcURL.rootDatabaseURL();
      String userSelect;
      if (jdbcURL.isMysql()) {
        userSelect = "SELECT USER FROM user WHERE USER = ? AND Host = ?";
      } else {
        userSelect = "SELECT rolname FROM pg_roles WHERE rolname = ?";
      }

      try {
        try (Connection c = DriverManager.getConnection(rootURL, rootUsername, rootPassword)) {
          try (PreparedStatement ps = c.prepareStatement(userSelect)) {
            ps.setString(1, configuration.databaseUsername());

            if (jdbcURL.isMysql()) {
              // Any host
              ps.setString(2, "%");
            }

            try (ResultSet rs = ps.executeQuery()) {
              if (!rs.next()) {
                return new DatabaseStatusResult(null, DatabaseStatus.ORDINARY_USER_MISSING);
              }
            }
          }
        }
      } catch (SQLException e) {
        return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.BAD_CONNECTION);
      }
    }

    // Connect to the normal user, check that the user has tables, check the version of the migration and see if there is an update necessary. Also, check privileges.

    try (Connection conn = DriverManager.getConnection(url, configuration.databaseUsername(), configuration.databasePassword())) {
      canCreateTables(conn);

      Version latestMigrationVersion = databaseJAR.latestVersion();
      Version dbVersion = getDbVersion(conn, versionSelect);
      if (dbVersion == null) {
        return new DatabaseStatusResult(null, DatabaseStatus.NO_SCHEMA);
      }

      if (logInfoMessages) {
        logger.info("[{}] Database Version [{}]", LocalId, dbVersion);
        logger.info("[{}] Latest Migration Version [{}]", LocalId, databaseJAR.postgresqlMigrations.isEmpty() ? "N/A" : latestMigrationVersion);
      }

      if (dbVersion.compareTo(latestMigrationVersion) < 0) {
        return new DatabaseStatusResult(null, DatabaseStatus.OLD_VERSION);
      } else {
        return new DatabaseStatusResult(null, DatabaseStatus.ACTIVE);
      }
    } catch (SQLException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Unable to connect to [" + url + "] with user [" + configuration.databaseUsername() + "]. Either the [" + jdbcURL.database +
            "] does not exist, or the user does not have user does not have authority.", e);
      }
      return new DatabaseStatusResult(e.getMessage(), DatabaseStatus.ORDINARY_USER_MISSING_PRIVS);
    }
  }

  /**
   * Grants the ordinary user access to the database and any specific requirements.
   *
   * @param rootUsername The database root username.
   * @param rootPassword The database root password.
   */
  @Override
  public String grantOrdinaryUser(String rootUsername, String rootPassword) {
    JDBCURL url = JDBCURL.create(configuration.databaseURL());
    String rootURL = url.rootDatabaseURL();

    String username = configuration.databaseUsername();

    String grant;
    if (url.isMysql()) {
      grant = String.format("GRANT ALL ON %s.* TO '%s'@'%%';", url.database, username);
      return SQLExecutor.executeStatementWithError(rootURL, grant, rootUsername, rootPassword, null);

    } else {
      grant = String.format("GRANT %s TO %s", username, rootUsername);
      String errorMessage = SQLExecutor.executeStatementWithError(rootURL, grant, rootUsername, rootPassword, null);
      if (errorMessage != null) {
        return errorMessage;
      }

      grant = String.format("GRANT ALL PRIVILEGES ON DATABASE %s TO %s", url.database, username);
      errorMessage = SQLExecutor.executeStatementWithError(rootURL, grant, rootUsername, rootPassword, null);
      if (errorMessage != null) {
        return errorMessage;
      }

      grant = String.format("ALTER DATABASE %s OWNER TO %s", url.database, username);
      errorMessage = SQLExecutor.executeStatementWithError(rootURL, grant, rootUsername, rootPassword, null);
      return errorMessage;
    }
  }

  /**
   * Attempts to cause the database to lock.
   *
   * @param username       The database username.
   * @param password       The database password.
   * @param rootConnection Whether this connection is generated as the root user or the regular user.
   * @return The database lock.
   * @throws IllegalStateException If the lock couldn't be obtained.
   */
  @Override
  public DatabaseLock lockDatabase(String username, String password, boolean rootConnection) {
    JDBCURL url = JDBCURL.create(configuration.databaseURL());
    if (url == null) {
      throw new IllegalStateException("Invalid database URL [" + configuration.databaseURL() + "]");
    }

    if (url.isMysql() && !MysqlDriverExists) {
      throw new IllegalStateException("MySQL driver is missing but the database configuration is pointing to a MySQL database.");
    }

    Connection conn = null;
    try {
      String connectURL = rootConnection ? url.rootDatabaseURL() : url.toString();
      conn = DriverManager.getConnection(connectURL, username, password);
      logger.info("[{}] Attempting to lock database to support multi-node configurations", LocalId);
      Statement statement = conn.createStatement();
      if (url.isMysql()) {
        statement.execute("SELECT GET_LOCK('melrozo-maintenance-mode', -1);");
        ResultSet resultSet = statement.getResultSet();
        if (!resultSet.next() || resultSet.getInt(1) != 1) {
          conn.close();
          throw new IllegalStateException("Unable to capture database lock. This indicates that the database either doesn't support locks or is misconfigured.");
        }
      } else {
        statement.execute("SELECT PG_ADVISORY_LOCK(9833609);");
      }
      logger.info("[{}] Obtained a database lock", LocalId);
      return new DatabaseLock(conn, this);
    } catch (SQLException e) {
      if (conn != null) {
        unlockDatabase(conn);
      }
      throw new IllegalStateException("Unable to capture database lock. This indicates that the database either doesn't support locks or is misconfigured.", e);
    }
  }

  /**
   * Tests the connection to the root database.
   *
   * @param rootUsername The root user username.
   * @param rootPassword The root user password.
   * @return True if the check passed, false otherwise.
   */
  @Override
  public boolean testRootConnection(String rootUsername, String rootPassword) {
    JDBCURL url = JDBCURL.create(configuration.databaseURL());
    if (url == null) {
      return false;
    } else if (url.isMysql() && !MysqlDriverExists) {
      return false;
    }

    String rootURL = url.rootDatabaseURL();

    try (Connection ignore = DriverManager.getConnection(rootURL, rootUsername, rootPassword)) {
      return true;
    } catch (SQLException e) {
      logger.debug("Unable to connect using the root username [" + rootUsername + "] to the URL [" + rootURL + "]", e);
      return false;
    }
  }

  /**
   * Attempts to unlock the database.
   */
  @Override
  public void unlockDatabase(Connection connection) {
    try {
      logger.info("[{}] Attempting to unlock database to support multi-node configurations", LocalId);
      connection.close();
      logger.info("[{}] Unlock completed", LocalId);
    } catch (SQLException e) {
      throw new IllegalStateException("Unable to release database lock. This indicates that the database is misconfigured.", e);
    }
  }

  /**
   * Upgrades the database.
   */
  @Override
  public String upgrade() {
    String url = configuration.databaseURL();
    String username = configuration.databaseUsername();
    String password = configuration.databasePassword();

    try (Connection connection = DriverManager.getConnection(url, username, password)) {
      Version dbVersion = getDbVersion(connection, versionSelect);
      if (dbVersion == null) {
        throw new RuntimeException("Unable to find the version table");
      }

      if (dbVersion.isPreRelease()) {
        logger.info("[{}] Unable to upgrade. Schema migrations are not supported from a pre-release version.", LocalId);
        return "Unable to upgrade. Schema migrations are not supported from a pre-release";
      }

      SortedSet<DatabaseJAR.Script> scripts = url.startsWith("jdbc:mysql") ? databaseJAR.mysqlMigrations : databaseJAR.postgresqlMigrations;
      for (DatabaseJAR.Script script : scripts) {
        if (script.version.compareTo(dbVersion) > 0) {
          logger.info("[{}] Execute migration script [{}]", LocalId, script.version);
          String errorMessage = SQLExecutor.executeSQLScriptWithError(url, script.script, username, password);
          if (errorMessage != null) {
            logger.info("[{}] An error was returned when executing migration script [{}]\n{}", LocalId, script.version, errorMessage);
            return errorMessage;
          }
        }
      }

      return null;
    } catch (SQLException e) {
      logger.error("Unable to reconnect to the database [{}] to perform the upgrade.", url);
      return e.getMessage();
    }
  }

  /**
   * This makes a socket connection based on the scheme and host. It uses the default ports for MySQL and Postgres.
   * <p>
   * If the port is defined in the host portion of the JDBC URL, then that port is used instead.
   * <p>
   * A one second timeout is used when attempting the connection.
   */
  private boolean canConnectViaSocket(JDBCURL jdbcURL) {
    try {
      int port = jdbcURL.port == null ? (jdbcURL.isMysql() ? 3306 : 5432) : jdbcURL.port;

      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(jdbcURL.host, port), 1000);
        logger.debug("Connection established to [{}]", jdbcURL.host + ":" + port);
      }

      return true;
    } catch (Exception e) {
      logger.debug("Cannot connect to database via URL [" + jdbcURL + "]", e);
      return false;
    }
  }

  /**
   * Verifies that the ordinary connection has privileges to create and drop tables.
   *
   * @param conn The connection to test.
   * @throws SQLException If the connection doesn't have the proper access.
   */
  private void canCreateTables(Connection conn) throws SQLException {
    try (Statement st = conn.createStatement()) {
      st.executeUpdate("CREATE TABLE test_create_table(id INT)");
      st.executeUpdate("DROP TABLE test_create_table");
    } catch (SQLException e) {
      logger.debug("Could not create test table", e);
      throw e;
    }
  }

  /**
   * Get the MelroZo database version.
   *
   * @param conn   The database connection.
   * @param select The query to use to lookup the version.
   * @return The version or null if the query did not work.
   */
  private Version getDbVersion(Connection conn, String select) {
    try {
      return new Select(conn, select).singleResult(rs -> new Version(JDBCTools.get(rs, 1).toString()));
    } catch (Exception e) {
      logger.debug("Could not get DB version. Likely that the database_version table does not exist", e);
      return null;
    }
  }

  /**
   * Handler for determining if the error is a user already exists error.
   *
   * @param username  The username used to create the user.
   * @param exception The exception used to increase the odds of "resolving" the exceptions.
   * @return True if the exception represents a user already exists error, false otherwise.
   */
  private boolean isPostgreSQLUserExistsError(String username, Exception exception) {
    if (exception.getCause() == null) {
      return false;
    }

    final String exceptionMessage = "ERROR: role \"" + username + "\" already exists";
    final String exceptionMessageLc = "ERROR: role \"" + username.toLowerCase() + "\" already exists";
    if (!exception.getCause().getMessage().contains(exceptionMessage)
        && !exception.getMessage().contains(exceptionMessage)
        && !exception.getCause().getMessage().contains(exceptionMessageLc)
        && !exception.getMessage().contains(exceptionMessageLc)) {
      return false;
    }

    logger.debug("Role [{}] already exists. Use existing role, password will remain unchanged.", username);
    return true;
  }
}
