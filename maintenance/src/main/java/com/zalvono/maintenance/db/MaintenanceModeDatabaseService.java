/*
 * Declares the database steps of the maintenance mode and two helper types. DatabaseLock keeps the
 * connection a lock was taken on, so a try-with-resources around the result of lockDatabase
 * releases it through unlockDatabase on that same connection. DatabaseStatusResult pairs a status
 * with an error message.
 */
package com.zalvono.maintenance.db;

import java.sql.Connection;

/**
 * Creates, checks and upgrades the database. The methods that return a String return an error
 * message, or null on success.
 */
public interface MaintenanceModeDatabaseService {
  String createDatabase(String rootUsername, String rootPassword);

  String createOrdinaryUser(String rootUsername, String rootPassword);

  String createSchema();

  /**
   * Unlike the other steps, this one reports its error as a field of the result instead of as the
   * returned String.
   */
  DatabaseStatusResult determineDatabaseStatus(String rootUsername, String rootPassword, boolean logInfoMessages);

  String grantOrdinaryUser(String rootUsername, String rootPassword);

  DatabaseLock lockDatabase(String username, String password, boolean rootConnection);

  boolean testRootConnection(String rootUsername, String rootPassword);

  void unlockDatabase(Connection connection);

  String upgrade();

  /**
   * Holds the database lock until it is closed.
   */
  class DatabaseLock implements AutoCloseable {
    private final Connection connection;

    private final MaintenanceModeDatabaseService service;

    public DatabaseLock(Connection connection, MaintenanceModeDatabaseService service) {
      this.connection = connection;
      this.service = service;
    }

    @Override
    public void close() {
      service.unlockDatabase(connection);
    }
  }

  class DatabaseStatusResult {
    public final String errorMessage;

    public final DatabaseStatus status;

    public DatabaseStatusResult(String errorMessage, DatabaseStatus status) {
      this.errorMessage = errorMessage;
      this.status = status;
    }
  }
}
