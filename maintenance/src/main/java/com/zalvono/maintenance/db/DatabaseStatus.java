package com.zalvono.maintenance.db;

/**
 * The possible database states.
 */
public enum DatabaseStatus {
  /**
   * The database is configured, the credentials work and the schema is valid and fully migrated.
   */
  ACTIVE,

  /**
   * The database is not reachable.
   */
  BAD_CONNECTION,

  /**
   * The database url is (null) invalid.
   */
  BAD_URL,

  /**
   * The database is down or the credentials are invalid.
   */
  DOWN,

  /**
   * Using a MySQL database but driver is missing.
   */
  MYSQL_DRIVER_MISSING,

  /**
   * The database is reachable, but the database has not been created.
   */
  NO_DATABASE,

  /**
   * The database is reachable, but the schema has not been created.
   */
  NO_SCHEMA,

  /**
   * The database.username and database.password are not configured.
   */
  NOT_CONFIGURED,

  /**
   * The database is valid, but an upgrade is required.
   */
  OLD_VERSION,

  /**
   * The database is reachable, but the ordinary database user does not have rights to this database.
   */
  ORDINARY_USER_MISSING_PRIVS,

  /**
   * The database is reachable but the ordinary database user does not exist.
   */
  ORDINARY_USER_MISSING,
}
