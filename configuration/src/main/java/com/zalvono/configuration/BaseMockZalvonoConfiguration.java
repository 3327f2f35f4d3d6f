/*
 * Supplies fixed settings for a local database without reading any file. The constructor stores
 * the database name and home directory, points the configuration directory at the home directory,
 * and calls reset to fill the database fields. Every value lives in a public mutable field, so
 * callers can assign values directly, and reset puts the token and database fields back later.
 */
package com.zalvono.configuration;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

public abstract class BaseMockZalvonoConfiguration extends BaseZalvonoConfiguration {
  public final String databaseName;

  public final Path homeDirectory;

  public String authenticationToken;

  public Path configurationDirectory;

  public String databasePassword;

  public String databaseType;

  public String databaseURL;

  public String databaseUsername;

  public UUID licenseId = UUID.fromString("00000000-0000-0000-0000-000000000000");

  public String productPrefix;

  public String[] searchIndexNames;

  public BaseMockZalvonoConfiguration(String databaseName, Path homeDirectory) {
    this.databaseName = databaseName;
    this.homeDirectory = homeDirectory;

    this.configurationDirectory = homeDirectory;
    reset();
  }

  @Override
  public String authenticationToken() {
    return authenticationToken;
  }

  @Override
  public Path configurationDirectory() {
    return configurationDirectory;
  }

  @Override
  public Path configurationFile() {
    // No file backs this configuration, so there is no path to return.
    return null;
  }

  @Override
  public String databasePassword() {
    return databasePassword;
  }

  @Override
  public String databaseURL() {
    return databaseURL;
  }

  @Override
  public String databaseUsername() {
    return databaseUsername;
  }

  @Override
  public boolean delete(String... keys) {
    // Neither delete nor update touches any field: delete reports failure and update reports
    // success.
    return false;
  }

  @Override
  public Path homeDirectory() {
    return homeDirectory;
  }

  @Override
  public UUID licenseId() {
    return licenseId;
  }

  @Override
  public String productPrefix() {
    return productPrefix;
  }

  public void reset() {
    this.authenticationToken = null;

    databaseType = System.getProperty("database.type") == null ? "mysql" : System.getProperty("database.type");
    switch (databaseType) {
      case "mysql":
        databaseURL = "jdbc:mysql://localhost:3306/" + databaseName + "?serverTimezone=UTC&useSSL=false";
        break;
      case "postgresql":
        databaseURL = "jdbc:postgresql://localhost:5432/" + databaseName;
        break;
      default:
        throw new IllegalArgumentException("Invalid database setting [" + databaseType + "]");
    }
    databaseUsername = "dev";
    databasePassword = "dev";
  }

  @Override
  public String[] searchIndexNames() {
    return searchIndexNames;
  }

  @Override
  public boolean update(Map<String, Object> values) {
    return true;
  }
}
