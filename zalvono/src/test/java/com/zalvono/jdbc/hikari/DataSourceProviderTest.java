/*
 * Builds DataSourceProvider against local PostgreSQL and MySQL test databases and inspects the
 * resulting Hikari pool. Each test calls configuration(), which sets the database.type system
 * property and builds a mock configuration. provider() then wraps that configuration with new
 * health-check and metric registries. @AfterEach clears the property. DataSourceEncodingTest
 * reuses both package-visible helpers.
 */
package com.zalvono.jdbc.hikari;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.zalvono.configuration.BaseMockZalvonoConfiguration;
import com.zalvono.jdbc.CurrentDatabaseEngine;
import com.zaxxer.hikari.HikariDataSource;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DataSourceProviderTest {
  @AfterEach
  public void clear() {
    System.clearProperty("database.type");
  }

  @Test
  public void poolWithOverridesAndDefaults() throws Exception {
    BaseMockZalvonoConfiguration configuration = configuration("postgresql");
    // The configured pool size overrides the default. The asserted connection timeout (2000 ms)
    // and READ_COMMITTED isolation are never set here, so they come from the provider's defaults.
    configuration.properties.setProperty("database.maximum-pool-size", "3");
    try (HikariDataSource dataSource = (HikariDataSource) provider(configuration).get(); Connection connection = dataSource.getConnection()) {
      assertTrue(connection.isValid(1));
      assertEquals(3, dataSource.getMaximumPoolSize());
      assertEquals(2000, dataSource.getConnectionTimeout());
      assertEquals("TRANSACTION_READ_COMMITTED", dataSource.getTransactionIsolation());
      // Providing the pool also records the engine in the static CurrentDatabaseEngine.current,
      // which UUIDTypeHandler reads to pick its storage form.
      assertEquals(CurrentDatabaseEngine.DatabaseEngine.postgresql, CurrentDatabaseEngine.current);
    }

    // The same configuration object now carries a non-numeric idle timeout. Provisioning must fail
    // with a message naming the offending key.
    configuration.properties.setProperty("database.idle-timeout", "soon");
    RuntimeException e = assertThrows(RuntimeException.class, () -> provider(configuration).get());
    assertTrue(e.getMessage().startsWith("Invalid database configuration") && e.getMessage().contains("[database.idle-timeout]"), e.getMessage());
  }

  @Test
  public void mysqlWithUtf8mb4() throws Exception {
    try (HikariDataSource dataSource = (HikariDataSource) provider(configuration("mysql")).get(); Connection connection = dataSource.getConnection()) {
      assertTrue(connection.isValid(1));
      assertEquals(CurrentDatabaseEngine.DatabaseEngine.mysql, CurrentDatabaseEngine.current);
    }
  }

  static BaseMockZalvonoConfiguration configuration(String type) {
    System.setProperty("database.type", type);
    return new BaseMockZalvonoConfiguration("zalvono_test", Path.of(".")) {};
  }

  /**
   * Each call gets new registries, so repeated provider() calls within one test share no health
   * checks or metrics.
   */
  static DataSourceProvider provider(BaseMockZalvonoConfiguration configuration) {
    return new DataSourceProvider(configuration, new HealthCheckRegistry(), new MetricRegistry());
  }
}
