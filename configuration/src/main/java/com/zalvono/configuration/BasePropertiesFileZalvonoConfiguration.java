/*
 * Loads a product's settings from a Java properties file, which is found through two system
 * properties named from the product prefix, and can rewrite that file in place. The constructor
 * and each delete or update that changes the file go through initializeAndLogErrors. That method
 * runs initialize to set the directories, reload the shared properties and fill the license, token
 * and database fields. It then either throws one IllegalArgumentException that lists every
 * collected problem or calls overrideConfiguration. initialize saves its arguments in
 * initializeParameters, so a rewrite can reload with the same file name and flags.
 */
package com.zalvono.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base configuration class.
 */
public abstract class BasePropertiesFileZalvonoConfiguration extends BaseZalvonoConfiguration {
  private static final Logger logger = LoggerFactory.getLogger(BasePropertiesFileZalvonoConfiguration.class);

  public String authenticationToken;

  public String configDirectoryProperty;

  public Path configurationDirectory;

  public Path configurationFile;

  public String databasePassword;

  public String databaseURL;

  public String databaseUsername;

  public Path homeDirectory;

  public String homeDirectoryProperty;

  public UUID licenseId;

  public String productPrefix;

  public String[] searchIndexNames;

  private InitializeParameters initializeParameters;

  /**
   * The load runs inside this constructor, so an overrideConfiguration override in a subclass
   * executes before that subclass's own field initializers and constructor body.
   */
  protected BasePropertiesFileZalvonoConfiguration(String fileName, String productPrefix, String[] searchIndexNames, boolean licenseIdRequired, boolean databaseConfigRequired) {
    this.homeDirectoryProperty = productPrefix + ".home.directory";
    this.configDirectoryProperty = productPrefix + ".config.directory";
    this.productPrefix = productPrefix;
    this.searchIndexNames = searchIndexNames;

    initializeAndLogErrors(fileName, licenseIdRequired, databaseConfigRequired);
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
    return configurationFile;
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

  /**
   * Removes each listed key by rewriting the file. An empty key list returns true without reading
   * the file. Comment and blank lines are buffered and written only if the property after them is
   * kept, so the comments above a deleted key go with it. Returns false when reading or writing
   * fails. Otherwise it returns true, including when no key matched and the file was left alone.
   */
  @Override
  public boolean delete(String... keys) {
    if (keys.length == 0) {
      return true;
    }

    List<String> lines;
    try {
      lines = Files.readAllLines(configurationFile);
    } catch (IOException e) {
      logger.error("Failed to read the configuration file " + configurationFile + ".", e);
      return false;
    }

    Set<String> keySet = new HashSet<>(Arrays.asList(keys));
    List<String> comments = new ArrayList<>();
    List<String> updatedLines = new ArrayList<>();
    StringBuilder fullExpression = new StringBuilder();
    boolean insideMultiline = false;
    boolean updated = false;
    for (String line : lines) {
      // Each line is trimmed, so indentation is lost in the rewritten file.
      line = line.trim();
      int index;

      if (insideMultiline) {
        if (line.endsWith("\\")) {
          fullExpression.append(line.substring(0, line.length() - 1)).append("\n");
          continue;
        }

        line = fullExpression.append(line).toString();
        insideMultiline = false;
      } else {
        index = findSeparator(line);
        // A line with neither '=' nor ':' is handled like a comment line and kept in the buffer.
        if (line.startsWith("#") || index == -1) {
          comments.add(line);
          continue;
        }

        // Handle multi-line properties
        if (line.endsWith("\\")) {
          insideMultiline = true;
          // Continuation lines are joined here with real line breaks and written back as
          // continuation lines.
          fullExpression = new StringBuilder(line.substring(0, line.length() - 1)).append("\n");
          continue;
        }
      }

      index = findSeparator(line);
      // The key is everything before the first separator, trimmed, so "a = 1" has key "a".
      String key = line.substring(0, index).trim();
      if (!keySet.contains(key)) {
        updatedLines.addAll(comments);
        updatedLines.add(line.replace("\n", "\\\n"));
      } else {
        updated = true;
      }

      // The buffer is emptied whether the property was kept or deleted.
      comments.clear();
    }

    // Keep comments and blank lines that follow the last property
    updatedLines.addAll(comments);

    if (updated) {
      if (!writeOut(updatedLines)) {
        return false;
      }

      // The reload re-runs validation after the file has already been written. If the deletion
      // removed a required setting, this call throws IllegalArgumentException.
      initializeAndLogErrors(initializeParameters.fileName, initializeParameters.licenseIdRequired, initializeParameters.databaseConfigRequired);
    }

    return true;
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

  @Override
  public String[] searchIndexNames() {
    return searchIndexNames;
  }

  /**
   * Replaces the value of each key in values that already appears in the file and writes it as
   * key=value on one line; keys missing from the file are not added. Values are turned into text
   * with toString, and line breaks become the two-character escape \n: a value "a", break, "b" is
   * written as key=a\nb. Returns false only when reading or writing the file fails.
   */
  @Override
  public boolean update(Map<String, Object> values) {
    List<String> lines;
    try {
      lines = Files.readAllLines(configurationFile);
    } catch (IOException e) {
      logger.error("Failed to read the configuration file " + configurationFile + ".", e);
      return false;
    }

    List<String> updatedLines = new ArrayList<>(lines.size());
    StringBuilder fullExpression = new StringBuilder();
    boolean insideMultiline = false;
    boolean updated = false;
    for (String line : lines) {
      line = line.trim();
      int index;

      if (insideMultiline) {
        if (line.endsWith("\\")) {
          fullExpression.append(line, 0, line.length() - 1).append("\n");
          continue;
        }

        line = fullExpression.append(line).toString();
        insideMultiline = false;
      } else {
        index = findSeparator(line);
        if (line.startsWith("#") || index == -1) {
          updatedLines.add(line);
          continue;
        }

        // Handle multi-line properties
        if (line.endsWith("\\")) {
          insideMultiline = true;
          fullExpression = new StringBuilder(line.substring(0, line.length() - 1)).append("\n");
          continue;
        }
      }

      index = findSeparator(line);
      String key = line.substring(0, index).trim();
      if (values.containsKey(key)) {
        String value = values.get(key).toString().replace("\n", "\\n");
        updatedLines.add(key + "=" + value);
        updated = true;
      } else {
        // A kept multi-line value goes back out as continuation lines, because each stored break
        // gets a backslash in front of it.
        updatedLines.add(line.replace("\n", "\\\n"));
      }
    }

    if (updated) {
      if (!writeOut(updatedLines)) {
        return false;
      }

      // As in delete, the reload refreshes the fields from the rewritten file and may throw once
      // that file is on disk.
      initializeAndLogErrors(initializeParameters.fileName, initializeParameters.licenseIdRequired, initializeParameters.databaseConfigRequired);
    }

    return true;
  }

  /**
   * Throws IllegalArgumentException at once in five cases: the configuration directory property is
   * empty, the file is not a regular file, the home directory property is empty, the home path is
   * not a directory, or the file cannot be loaded. Problems with individual settings are appended
   * to errors instead, so they are all reported together. Because the method is protected,
   * subclasses can override it and add their own checks to the same errors builder.
   */
  protected void initialize(StringBuilder errors, String fileName, boolean licenseIdRequired, boolean databaseConfigRequired) {
    // The constructor takes fileName, databaseConfigRequired, licenseIdRequired in that order,
    // which differs from this method's parameter order.
    initializeParameters = new InitializeParameters(fileName, databaseConfigRequired, licenseIdRequired);

    String configDir = System.getProperty(configDirectoryProperty);
    if (StringUtils.isEmpty(configDir)) {
      throw new IllegalArgumentException("You must specify the location of the configuration directory using the System property passed to the JVM like this:\n\n" +
          "   java -D" + configDirectoryProperty + "=/usr/local/" + productPrefix + "/config");
    }

    configurationDirectory = Paths.get(configDir);
    configurationFile = configurationDirectory.resolve(fileName);
    if (!Files.isRegularFile(configurationFile)) {
      throw new IllegalArgumentException("The configuration file [" + configurationFile.toAbsolutePath() + "] doesn't exist.");
    }

    String homeDir = System.getProperty(homeDirectoryProperty);
    if (StringUtils.isEmpty(homeDir)) {
      throw new IllegalArgumentException("You must specify the location of the home directory (which is the root directory for the application you are running) " +
          "using the System property passed to the JVM like this:\n\n" + "  java -D" + homeDirectoryProperty + "=/usr/local/" + productPrefix + "/" + productPrefix +
          "-app");
    }

    homeDirectory = Paths.get(homeDir);
    if (!Files.isDirectory(homeDirectory)) {
      // This needs a non-empty productPrefix, whose first letter is upper-cased, so "zeta" is
      // shown as "Zeta".
      throw new IllegalArgumentException("The " + productPrefix.substring(0, 1).toUpperCase() + productPrefix.substring(1) +
          " application home directory [" + homeDirectory.toAbsolutePath() + "] doesn't exist.");
    }

    // A reload after delete() must not keep the removed keys.
    properties.clear();
    try (FileInputStream inputStream = new FileInputStream(configurationFile.toFile())) {
      properties.load(inputStream);
    } catch (IOException e) {
      throw new IllegalArgumentException("The " + productPrefix.substring(0, 1).toUpperCase() + productPrefix.substring(1) +
          " configuration file [" + configurationFile.toAbsolutePath() + "] could not be loaded.", e);
    }

    // On a reload, a missing license.id or an unparsable one leaves the UUID from the previous
    // load in place.
    String id = getStringProperty("license.id", licenseIdRequired, errors);
    if (id != null) {
      try {
        licenseId = UUID.fromString(id);
      } catch (IllegalArgumentException e) {
        errors.append("  - Invalid [license.id] value. Please enter the value from your account page at http://accounts.vendor.example.\n");
      }
    } else if (licenseIdRequired) {
      errors.append("  - Missing required configuration property [license.id] that contains your License ID for this product. Please enter the value from your account page at http://accounts.vendor.example.\n");
    }

    // The token is always optional. The three database settings are required only when
    // databaseConfigRequired is set, and absent ones become null.
    authenticationToken = getStringProperty("authentication-token", false, errors);
    databaseURL = getStringProperty("database.url", databaseConfigRequired, errors);
    databaseUsername = getStringProperty("database.username", databaseConfigRequired, errors);
    databasePassword = getStringProperty("database.password", databaseConfigRequired, errors);
  }

  private int findSeparator(String line) {
    int equalsIndex = line.indexOf('=');
    int colonIndex = line.indexOf(':');

    if (equalsIndex == colonIndex) {
      return colonIndex;
    } else if (equalsIndex >= 0 && colonIndex >= 0) {
      return Math.min(equalsIndex, colonIndex);
    }

    return Math.max(equalsIndex, colonIndex);
  }

  /**
   * Each load uses a fresh errors builder. On failure it logs the full message at debug level and
   * throws, so overrideConfiguration runs only after a load that collected no errors.
   */
  private void initializeAndLogErrors(String fileName, boolean licenseIdRequired, boolean databaseConfigRequired) {
    StringBuilder errors = new StringBuilder();
    initialize(errors, fileName, licenseIdRequired, databaseConfigRequired);
    if (errors.length() > 0) {
      String errorMessage = "Your " + productPrefix.substring(0, 1).toUpperCase() + productPrefix.substring(1) +
          " configuration file [" + configurationFile.toAbsolutePath() + "] is invalid. Here are the errors:\n\n" + errors.toString();
      logger.debug(errorMessage);
      throw new IllegalArgumentException(errorMessage);
    }

    overrideConfiguration();
  }

  /**
   * Files.write writes the lines as UTF-8 and ends each one with the system line separator.
   */
  private boolean writeOut(List<String> updatedLines) {
    try {
      // Without CREATE the file must already exist. A write failure is logged, not thrown, and the
      // caller returns false.
      Files.write(configurationFile, updatedLines, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
      return true;
    } catch (IOException e) {
      logger.error("Failed to write the configuration file " + configurationFile + ".", e);
      return false;
    }
  }

  /**
   * Holds the arguments of the latest initialize call, so delete and update reload the same file
   * with the same required flags.
   */
  private class InitializeParameters {
    public boolean databaseConfigRequired;

    public String fileName;

    public boolean licenseIdRequired;

    public InitializeParameters(String fileName, boolean databaseConfigRequired, boolean licenseIdRequired) {
      this.databaseConfigRequired = databaseConfigRequired;
      this.fileName = fileName;
      this.licenseIdRequired = licenseIdRequired;
    }
  }
}
