/*
 * MyBatis mapper over the migrations table: insert a record, fetch one by name, and lock the table
 * for the rest of the transaction.
 */
package com.zalvono.migration.domain.service;

import com.zalvono.migration.domain.MigrationRecord;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface MigrationMapper {
  @Insert("INSERT INTO migrations (name, insert_instant) VALUES (#{name}, #{insertInstant})")
  void create(MigrationRecord record);

  /**
   * Locks the migrations table until the transaction ends.
   */
  @Update(value = "LOCK TABLE migrations IN EXCLUSIVE MODE", databaseId = "postgresql")
  @Update(value = "SELECT name FROM migrations FOR UPDATE", databaseId = "mysql")
  void lock();

  /**
   * Gives null when no row has the name, which is how the test checks that a migration was never
   * recorded.
   */
  @Select("SELECT name, insert_instant FROM migrations WHERE name = #{name}")
  MigrationRecord retrieveMigration(String name);
}
