/*
 * A row of the migrations table: the migration's name and when its record was inserted; the
 * no-argument constructor lets a mapper fill the public fields.
 */
package com.zalvono.migration.domain;

import java.time.ZonedDateTime;

/**
 * Records that a migration ran once.
 */
public class MigrationRecord {
  public ZonedDateTime insertInstant;

  public String name;

  public MigrationRecord() {
  }

  public MigrationRecord(String name, ZonedDateTime insertInstant) {
    this.name = name;
    this.insertInstant = insertInstant;
  }
}
