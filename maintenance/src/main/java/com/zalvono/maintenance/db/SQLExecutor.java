package com.zalvono.maintenance.db;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;

import org.apache.ibatis.jdbc.RuntimeSqlException;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This executes SQL scripts or statements. This uses a ScriptRunner under the hood
 * to allow for full execution of the script if necessary without explicit logging.
 */
public class SQLExecutor {
  private static final Logger logger = LoggerFactory.getLogger(SQLExecutor.class);

  /**
   * Executes a SQL script.
   * <p/>
   * This function handles supporting multi-query for mysql by adding {@code allowMultiQueries=true} to the URL, since the user provided URL
   * can't be guaranteed to contain it.
   *
   * @param url      The url to the database.
   * @param script   The script to execute.
   * @param username The username to use to connect.
   * @param password The password to use to connect.
   * @return An error message or null if the script execution was successful.
   */
  public static String executeSQLScriptWithError(String url, String script, String username, String password) {
    // connect to the database and run the SQL
    if (url.startsWith("jdbc:mysql")) {
      if (url.contains("?")) {
        url += "&allowMultiQueries=true";
      } else {
        url += "?allowMultiQueries=true";
      }
    }

    try (Connection c = DriverManager.getConnection(url, username, password)) {

      ScriptRunner runner = new ScriptRunner(c);
      runner.setAutoCommit(true);
      runner.setStopOnError(true);
      runner.setSendFullScript(true);
      runner.setLogWriter(new PrintWriter(new NoOpOutputStream()));
      runner.runScript(new StringReader(sanitize(script)));

    } catch (SQLException e) {
      logger.debug("Could not connect to database", e);
      return e.getMessage();
    } catch (RuntimeSqlException e) {
      logger.debug("Could not execute SqlScript \n\n" + script + "\n\n", e);
      return e.getMessage();
    }

    return null;
  }

  /**
   * Executes a JDBC statement and allows for custom error handling.
   *
   * @param url              The url to the database.
   * @param statement        The statement to execute.
   * @param username         The username to use to connect.
   * @param password         The password to use to connect.
   * @param exceptionHandler Optional callback that receives the SQL exception. If the return value of this function is true,
   *                         the error is treated as handled and null is returned, otherwise the normal error handling occurs.
   * @return if exceptionHandler is not defined or returns false, non-null error message in the case of failure, null on success
   */
  public static String executeStatementWithError(String url, String statement, String username, String password,
                                                 Function<Exception, Boolean> exceptionHandler) {
    try (Connection c = DriverManager.getConnection(url, username, password)) {
      c.setAutoCommit(true);
      try (Statement s = c.createStatement()) {
        s.execute(statement);
      }
    } catch (SQLException e) {
      if (exceptionHandler != null) {
        boolean handled = exceptionHandler.apply(e);
        if (handled) {
          return null;
        }
      }
      return e.getMessage();
    }
    return null;
  }

  private static String sanitize(String script) {
    return script.replace("\\set ON_ERROR_STOP true", "");
  }

  private static class NoOpOutputStream extends OutputStream {
    @Override
    public void write(int b) {
    }
  }

}
