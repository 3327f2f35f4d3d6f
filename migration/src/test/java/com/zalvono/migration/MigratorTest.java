/*
 * Checks against a database of each supported type that a migration's runOnce() runs only on the
 * first start while cleanup() runs on every start, and that only runs that complete are recorded.
 * Each Migrator comes from a fresh Guice injector over the same configuration, so two injectors
 * stand for two starts, and static counters carry the calls across them. FailingMigration is
 * listed first, so the test also shows that its exception neither stops CountingMigration nor
 * leaves a record.
 */
package com.zalvono.migration;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;
import com.zalvono.configuration.BaseMockZalvonoConfiguration;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.jdbc.hikari.DataSourceProvider;
import com.zalvono.migration.domain.service.MigrationMapper;
import com.zalvono.mybatis.guice.ZalvonoMyBatisModule;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ibatis.jdbc.ScriptRunner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

public class MigratorTest {
  /**
   * Static so the counts survive across the injectors and Migrator instances of one run; reset at
   * the start of each run.
   */
  static int runOnce;

  static int cleanup;

  @AfterEach
  public void clear() {
    // database.type is a system property, so it is cleared after each run to keep one parameter's
    // dialect out of the next.
    System.clearProperty("database.type");
  }

  @ParameterizedTest
  @ValueSource(strings = {"postgresql", "mysql"})
  public void runsEachMigrationOnceAndRecordsIt(String type) throws Exception {
    runOnce = cleanup = 0;
    // Selects the dialect under test; the same value picks the /db/<type>.sql script below.
    System.setProperty("database.type", type);
    ZalvonoConfiguration configuration = new BaseMockZalvonoConfiguration("zalvono_test", Path.of(".")) {};
    try (Connection connection = injector(configuration).getInstance(DataSource.class).getConnection()) {
      // Dropping the tables first lets the script create them again, so each run begins with no
      // migration records.
      connection.createStatement().execute("DROP TABLE IF EXISTS database_version, migrations, authentication_keys");
      ScriptRunner runner = new ScriptRunner(connection);
      // A null log writer keeps ScriptRunner from echoing each statement.
      runner.setLogWriter(null);
      runner.runScript(new InputStreamReader(getClass().getResourceAsStream("/db/" + type + ".sql"), StandardCharsets.UTF_8));
    }

    // Obtaining the Migrator is what runs the migrations; the instance itself is not used.
    injector(configuration).getInstance(Migrator.class);
    // CountingMigration ran once although FailingMigration, listed before it, threw.
    assertEquals(1, runOnce);
    assertEquals(1, cleanup);

    // A second injector stands for a restart against the same database: runOnce stays at 1 while
    // cleanup runs again and reaches 2.
    Injector injector = injector(configuration);
    injector.getInstance(Migrator.class);
    assertEquals(1, runOnce);
    assertEquals(2, cleanup);

    MigrationMapper mapper = injector.getInstance(MigrationMapper.class);
    assertNotNull(mapper.retrieveMigration(CountingMigration.class.getName()).insertInstant);
    assertNull(mapper.retrieveMigration(FailingMigration.class.getName()));
    try (Connection connection = injector.getInstance(DataSource.class).getConnection();
         ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM migrations")) {
      rs.next();
      // Exactly one row, the counting migration's, with no duplicate from the second start.
      assertEquals(1, rs.getInt(1));
    }
  }

  /**
   * Binds the configuration, the two migrations in the order Migrator receives them, and a MyBatis
   * module with a Hikari data source provider and only MigrationMapper registered.
   */
  private Injector injector(ZalvonoConfiguration configuration) {
    return Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(ZalvonoConfiguration.class).toInstance(configuration);
        // The TypeLiteral keeps the generic type, so this binding matches an injected List<Class<?
        // extends Migration>>.
        bind(new TypeLiteral<List<Class<? extends Migration>>>() {}).toInstance(List.of(FailingMigration.class, CountingMigration.class));
      }
    }, new ZalvonoMyBatisModule() {
      @Override
      protected void installDataSourceProvider() {
        bindDataSourceProviderType(DataSourceProvider.class);
        addMapperClass(MigrationMapper.class);
      }
    });
  }

  public static class CountingMigration implements Migration {
    @Override
    public void cleanup() {
      cleanup++;
    }

    @Override
    public void runOnce() {
      runOnce++;
    }
  }

  public static class FailingMigration implements Migration {
    @Override
    public void cleanup() {
    }

    @Override
    public void runOnce() {
      // Throws every time, so this migration's runOnce never completes.
      throw new IllegalStateException("Failed on purpose");
    }
  }
}
