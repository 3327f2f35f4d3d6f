/*
 * Builds a HikariCP connection pool for Guice from the application configuration: the JDBC URL
 * picks the MySQL or PostgreSQL driver and records the engine in CurrentDatabaseEngine, then
 * metrics, timeouts, pool sizes and transaction isolation are applied, with positive configured
 * values overriding built-in defaults. For MySQL, a pool is checked for a utf8mb4 server character
 * set and collation; the result sits in static state shared by every instance, so a failed check
 * makes later get() calls return null and a passed check is not repeated. Initialization errors
 * are logged only once before being rethrown.
 */
package com.zalvono.jdbc.hikari;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.jdbc.CurrentDatabaseEngine;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a DataSource
 *
 */
public class DataSourceProvider implements Provider<DataSource> {
  private static final Logger logger = LoggerFactory.getLogger(DataSourceProvider.class);

  /**
   * Static and volatile so that, across all providers and threads, the catch in get() logs an
   * initialization failure only the first time.
   */
  private static volatile boolean errorLogged = false;

  /**
   * Static, so one encoding check result is shared by every provider; only
   * validateCharacterEncoding changes it.
   */
  private static EncodingValidationState validationState = EncodingValidationState.Unknown;

  private final ZalvonoConfiguration configuration;

  private final HealthCheckRegistry healthCheckRegistry;

  private final MetricRegistry metricRegistry;

  @Inject
  public DataSourceProvider(ZalvonoConfiguration configuration, HealthCheckRegistry healthCheckRegistry, MetricRegistry metricRegistry) {
    this.configuration = configuration;

    // Dependencies for health metrics
    this.healthCheckRegistry = healthCheckRegistry;
    this.metricRegistry = metricRegistry;
  }

  @Override
  public DataSource get() {
    // If we initialized already and it failed, just return null.
    if (validationState == EncodingValidationState.Failed) {
      return null;
    }

    HikariConfig config = new HikariConfig();
    configureConnection(config);
    configureMetrics(config);
    // Runs outside the try, so its configuration RuntimeException propagates without the one-time
    // logging below.
    configureDefaultsAndOverrides(config);
    try {
      HikariDataSource dataSource = new HikariDataSource(config);
      // CurrentDatabaseEngine.current was set by configureConnection earlier in this call, so the
      // check follows the configured URL.
      if (CurrentDatabaseEngine.current == CurrentDatabaseEngine.DatabaseEngine.mysql) {
          validateCharacterEncoding(dataSource);
      }
      return dataSource;
    } catch (Exception e) {
      // Try to log the issue more clearly and ensure that it is only logged once.
      if (!errorLogged) {
        // When a cause exists only the cause is logged, leaving out the wrapping exception's own
        // message.
        if (e.getCause() != null) {
          logger.error("Error caught initializing hikari. Cause: ", e.getCause());
        } else {
          logger.error("Error caught initializing hikari", e);
        }
        errorLogged = true;
      }

      throw e;
    }
  }

  protected void configureDefaultsAndOverrides(HikariConfig config) {
    StringBuilder errors = new StringBuilder();
    // Values are milliseconds: 2 seconds gives 2000, 2 minutes 120000, 4 minutes 240000; each is
    // used unless the configured property is positive.
    setOverrideConfigOrDefault("database.connection-timeout", "connectionTimeout",
                               TimeUnit.SECONDS.toMillis(2), errors, config::setConnectionTimeout);

    setOverrideConfigOrDefault("database.idle-timeout", "idleTimeout",
                               TimeUnit.MINUTES.toMillis(2), errors, config::setIdleTimeout);

    setOverrideConfigOrDefault("database.max-lifetime", "maxLifetime",
                               TimeUnit.MINUTES.toMillis(4), errors, config::setMaxLifetime);

    // Unlike the timeouts, a missing or non-positive value leaves Hikari's own setting untouched;
    // the current value is passed only for the log line.
    setOverrideConfig("database.minimum-idle", "minimumIdle",
                      config.getMinimumIdle(), errors, config::setMinimumIdle);

    setOverrideConfig("database.maximum-pool-size", "maximumPoolSize",
                      config.getMaximumPoolSize(), errors, config::setMaximumPoolSize);

    // Lookup and set database transaction isolation. If none is found, use read committed.
    String transactionIsolation = configuration.getStringProperty("database.transaction-isolation", false, errors);
    transactionIsolation = (transactionIsolation != null) ? transactionIsolation : "TRANSACTION_READ_COMMITTED";

    // Property errors are collected first and reported together in one exception, before the pool
    // is created.
    if (errors.length() > 0) {
      throw new RuntimeException("Invalid database configuration\n" + errors.toString());
    }
    config.setTransactionIsolation(transactionIsolation);

    // Update validation timeout to match connection timeout after the overrides have been applied
    config.setValidationTimeout(config.getConnectionTimeout());
  }

  protected void configureMetrics(HikariConfig config) {
    // 99% Connection Health Check Property
    Properties healthCheckProperties = new Properties();
    healthCheckProperties.setProperty("expected99thPercentileMs", "250");
    // The configured string, if present, or else 250 is stored under expected99thPercentileMs and
    // handed to Hikari's health check.
    setOverrideConfigOrDefault("database.connection-healthcheck-99percent-ms", "expected99thPercentileMs",
                               "250", healthCheckProperties::setProperty);
    config.setHealthCheckProperties(healthCheckProperties);

    // Hikari Metrics
    config.setMetricRegistry(metricRegistry);
    config.setHealthCheckRegistry(healthCheckRegistry);
  }

  private void configureConnection(HikariConfig config) {
    String databaseURL = configuration.databaseURL();
    // Any URL not starting with jdbc:mysql, including a misspelled one, is treated as PostgreSQL.
    if (databaseURL.startsWith("jdbc:mysql")) {
      config.setDriverClassName("com.mysql.cj.jdbc.Driver");
      CurrentDatabaseEngine.current = CurrentDatabaseEngine.DatabaseEngine.mysql;
      logger.info("Connecting to MySQL database at [{}]", databaseURL);
    } else {
      config.setDriverClassName("org.postgresql.Driver");
      CurrentDatabaseEngine.current = CurrentDatabaseEngine.DatabaseEngine.postgresql;
      logger.info("Connecting to PostgreSQL database at [{}]", databaseURL);
    }

    config.setJdbcUrl(databaseURL);
    config.setUsername(configuration.databaseUsername());
    config.setPassword(configuration.databasePassword());
  }

  private void setOverrideConfig(String configurationProperty, String hikariProperty,
                                 int defaultValue, StringBuilder errors, Consumer<Integer> consumer) {
    // -1 is the fallback when the property is absent, so only values above zero count; a
    // configured 0 or negative number is ignored like a missing one.
    int actualValue = configuration.getIntProperty(configurationProperty, -1, errors);
    if (actualValue > 0) {
      logger.info("  Override [" + hikariProperty + "] default [" + defaultValue + "] with [" + actualValue + "]");
      consumer.accept(actualValue);
    }
  }

  private void setOverrideConfigOrDefault(String configurationProperty, String hikariProperty,
                                          long defaultValue, StringBuilder errors, Consumer<Long> consumer) {
    // The int is widened to long; a configured 5000 sets 5000 ms, while an absent value or 0
    // applies defaultValue.
    long overRideValue = configuration.getIntProperty(configurationProperty, -1, errors);
    if (overRideValue > 0) {
      logger.info("  Override [" + hikariProperty + "] default [" + defaultValue + "] with [" + overRideValue + "]");
      consumer.accept(overRideValue);
    } else {
      consumer.accept(defaultValue);
    }
  }

  private void setOverrideConfigOrDefault(String configurationProperty, String hikariProperty,
                                          String defaultValue, BiConsumer<String, String> consumer) {
    // Errors from the lookup go into a fresh buffer that is then dropped, so they never reach the
    // exception thrown in configureDefaultsAndOverrides.
    String overRideValue = configuration.getStringProperty(configurationProperty, false, new StringBuilder());
    if (overRideValue != null) {
      logger.info("  Override [" + hikariProperty + "] default [" + defaultValue + "] with [" + overRideValue + "]");
      consumer.accept(hikariProperty, overRideValue);
    } else {
      consumer.accept(hikariProperty, defaultValue);
    }
  }

  private void validateCharacterEncoding(HikariDataSource dataSource) {
    // Only the first completed check runs; Ok skips it, and Failed does not get here because get()
    // returns early.
    if (validationState != EncodingValidationState.Unknown) {
      return;
    }

    try (Connection connection = dataSource.getConnection();
         Statement statement = connection.createStatement()) {

      List<String> errors = new ArrayList<>();
      for (String variable : Arrays.asList("character_set_server", "collation_server")) {
        String query = String.format("SHOW VARIABLES LIKE '%s'", variable);
        ResultSet resultSet = statement.executeQuery(query);
        resultSet.next();
        // isLast is false both when more rows follow and when the result is empty, so either case
        // throws.
        if (!resultSet.isLast()) {
          throw new ProvisionException("Only a single row was expected from the query [" + query + "].");
        }

        String characterSet = resultSet.getString("Value");
        // A prefix test, so utf8mb4 and utf8mb4_unicode_ci pass while utf8 or latin1 do not; a
        // null value is reported too.
        if (characterSet == null || !characterSet.startsWith("utf8mb4")) {
          errors.add("Expected [" + variable + "] to start with or be equal to [utf8mb4] but found [" + characterSet + "]");
        }
      }

      if (errors.isEmpty()) {
        validationState = EncodingValidationState.Ok;
        return;
      }

      // Set before the enforcement decision, so even with enforcement off later get() calls return
      // null while this call still returns the pool.
      validationState = EncodingValidationState.Failed;

      // When enforcement is enabled, close the data source and fail startup
      if (configuration.getBooleanProperty("database.mysql.enforce-utf8mb4", false, new StringBuilder())) {
        try {
          new DataSourceCloser(dataSource).close();
        }
        catch (IOException e) {
          // Closing failed; the error is ignored and startup still fails
        }
        // Not a SQLException, so it escapes the catch below and reaches get(), which logs it once
        // and rethrows.
        throw new ProvisionException("\n" +
            "Enforcing utf8mb4 character encoding. Review the following messages:\n\n" +
            " Errors that caused startup to fail:\n  " + String.join("\n  ", errors) + "\n\n");
      } else {
        logger.info("\n" +
            "Enforcement disabled. Be advised that MySQL is not configured to fully support 4 byte UTF-8 encoding. Review the following messages:\n\n" +
            "  " + String.join("\n  ", errors) + "\n");
      }
    } catch (SQLException e) {
      // The state stays Unknown here, so the next get() tries the check again.
      logger.error("Failed to verify character set on client connection.", e);
    }
  }

  /**
   * Unknown until a check finishes; Ok or Failed is then kept for the rest of the run.
   */
  private enum EncodingValidationState {
    Unknown,
    Failed,
    Ok;
  }
}
