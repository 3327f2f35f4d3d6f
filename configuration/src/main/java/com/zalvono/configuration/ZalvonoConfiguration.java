/*
 * Declares what a product configuration exposes. It has fixed accessors for directories, license,
 * token, database and HTTP values. It has typed readers that take a property name and, for most of
 * them, a StringBuilder that collects validation messages. It also has delete and update for
 * changing stored keys. Both abstract base classes implement it: one backed by a properties file,
 * the other holding fixed local values.
 */
package com.zalvono.configuration;

import com.zalvono.domain.Server;

import java.nio.file.Path;
import java.security.Key;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public interface ZalvonoConfiguration {
  String authenticationToken();

  Path configurationDirectory();

  Path configurationFile();

  String databasePassword();

  String databaseRootPassword();

  String databaseRootUsername();

  String databaseURL();

  String databaseUsername();

  boolean delete(String... keys);

  boolean getBooleanProperty(String name, boolean defaultValue, StringBuilder errors);

  Key getCertificateProperty(String name, boolean required, StringBuilder errors);

  Class<?> getClassProperty(String name, String defaultValue, boolean required, StringBuilder errors);

  <T extends java.lang.Enum<T>> T getEnumProperty(String name, T[] values, T defaultValue, StringBuilder errors);

  int getIntProperty(String name, int defaultValue, StringBuilder errors);

  <T> T getJSONProperty(String name, T defaultValue, boolean required, StringBuilder errors);

  Path getPathProperty(String name);

  Server getServerProperty(String name, boolean required, StringBuilder errors);

  Server[] getServersProperty(String name, StringBuilder errors);

  String getStringProperty(String name, boolean required, StringBuilder errors);

  String getStringProperty(String name, String defaultValue);

  Path homeDirectory();

  int httpPort();

  /**
   * In milliseconds.
   */
  int httpReadTimeout();

  UUID licenseId();

  /**
   * In the file-backed implementation this runs only after the properties and fields have been
   * filled and validated.
   */
  void overrideConfiguration();

  String productPrefix();

  Properties properties();

  String[] searchIndexNames();

  boolean update(Map<String, Object> values);
}
