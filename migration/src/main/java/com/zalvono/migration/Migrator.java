/*
 * Applies each listed migration class in list order when the object is built. The mapper's lock is
 * taken first. Then runOnce runs for classes with no stored record, which are recorded with a UTC
 * timestamp, and cleanup runs for every class. A failure is logged for that class and the loop
 * moves on.
 */
package com.zalvono.migration;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.zalvono.migration.domain.MigrationRecord;
import com.zalvono.migration.domain.service.MigrationMapper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the given migrations when it is constructed.
 */
@Singleton
public class Migrator {

  private static final Logger logger = LoggerFactory.getLogger(Migrator.class);

  /**
   * Singleton scope means this constructor, and so the whole run, happens once per injector.
   */
  @Inject
  public Migrator(List<Class<? extends Migration>> migrations, Injector injector, MigrationMapper migrationMapper) {
    runMigrations(migrations, injector, migrationMapper);
  }

  @Transactional
  public void runMigrations(List<Class<? extends Migration>> migrations, Injector injector, MigrationMapper migrationMapper) {
    migrationMapper.lock();

    for (Class<? extends Migration> m : migrations) {
      String className = m.getName();
      try {
        // Getting the instance from the injector gives each migration its own injected
        // dependencies.
        Migration migration = injector.getInstance(m);

        MigrationRecord migrationRecord = migrationMapper.retrieveMigration(className);

        // The record is written only after runOnce returns, so if runOnce throws, no record is
        // stored and it runs again next start.
        if (migrationRecord == null) {
          logger.info("Run Once [" + className + "]");
          migration.runOnce();

          migrationMapper.create(new MigrationRecord(className, ZonedDateTime.now(ZoneOffset.UTC)));
        }

        // Cleanup runs on every start, including for migrations recorded earlier.
        logger.info("Run Cleanup [" + className + "]");
        migration.cleanup();

      } catch (Throwable t) {
        logger.error("Unable to run migration [" + className + "]", t);
      }
    }
  }
}
