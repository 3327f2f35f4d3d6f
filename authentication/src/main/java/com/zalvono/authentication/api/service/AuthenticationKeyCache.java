/*
 * Looks up API keys by id in the authentication_keys table, parses the permissions JSON into
 * AuthenticationKey.Permissions, and keeps each found key in a concurrent map for the life of the
 * singleton. A missing key is not cached, so every lookup of an unknown key queries the table
 * again. The class has no way to remove an entry, so a row changed after it was cached is not read
 * again.
 */
package com.zalvono.authentication.api.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.zalvono.authentication.api.domain.AuthenticationKey;
import com.zalvono.jdbc.JDBCException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * API keys from the authentication_keys table, kept in memory once loaded.
 */
@Singleton
public class AuthenticationKeyCache {
  private static final ObjectMapper objectMapper = new ObjectMapper();

  private final DataSource dataSource;

  /**
   * Holds only keys that were found; ConcurrentHashMap makes get and put safe for concurrent
   * requests.
   */
  private final Map<String, AuthenticationKey> keys = new ConcurrentHashMap<>();

  @Inject
  public AuthenticationKeyCache(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * @return The key, or null when there is no such key.
   */
  public AuthenticationKey get(String key) {
    AuthenticationKey authenticationKey = keys.get(key);
    // Two threads that miss at once may both load the key and both put it; the last put wins with
    // the same data.
    if (authenticationKey == null) {
      authenticationKey = load(key);
      if (authenticationKey != null) {
        keys.put(key, authenticationKey);
      }
    }

    return authenticationKey;
  }

  private AuthenticationKey load(String key) {
    try (Connection connection = dataSource.getConnection();
         PreparedStatement statement = connection.prepareStatement("SELECT key_manager, permissions FROM authentication_keys WHERE id = ?")) {
      statement.setString(1, key);
      try (ResultSet rs = statement.executeQuery()) {
        // No row means no such key, and get then returns null without caching anything.
        if (!rs.next()) {
          return null;
        }

        AuthenticationKey authenticationKey = new AuthenticationKey();
        authenticationKey.key = key;
        authenticationKey.keyManager = rs.getBoolean(1);
        String permissions = rs.getString(2);
        // A NULL column leaves permissions null, which means the key is unrestricted; otherwise
        // the text must be JSON such as {"endpoints": {"/x": ["POST"]}}.
        authenticationKey.permissions = permissions == null ? null : objectMapper.readValue(permissions, AuthenticationKey.Permissions.class);
        return authenticationKey;
      }
    } catch (SQLException e) {
      // Checked exceptions are wrapped in unchecked ones so that callers of get need no throws
      // clause.
      throw new JDBCException(e);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
