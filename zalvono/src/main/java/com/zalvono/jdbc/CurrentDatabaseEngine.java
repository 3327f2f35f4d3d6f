package com.zalvono.jdbc;

/**
 * The database engine that the DataSource connects to, set when the DataSource is built.
 */
public class CurrentDatabaseEngine {
  public static volatile DatabaseEngine current;

  public enum DatabaseEngine {
    mysql,
    postgresql
  }
}
