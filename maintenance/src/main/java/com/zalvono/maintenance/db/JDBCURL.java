/*
 * Parses a JDBC URL string into host, port, database, attributes and sub-protocol, and accepts it
 * only if a sub-protocol token is mysql or postgresql. It then rebuilds URL strings from those
 * parts. create returns null instead of throwing on null or unparseable input. toString rebuilds
 * the URL for the configured database, and rootDatabaseURL swaps in the server's administrative
 * database (mysql or postgres) while keeping host, port and attributes.
 */
package com.zalvono.maintenance.db;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple parser that only supports MySQL and Postgres.
 */
public class JDBCURL {
  private static final Logger logger = LoggerFactory.getLogger(JDBCURL.class);

  public final String attributes;

  public final String database;

  public final String dbType;

  public final String host;

  public final Integer port;

  public final String subProtocol;

  private JDBCURL(String host, Integer port, String dbType, String subProtocol, String database, String attributes) {
    this.host = host;
    this.port = port;
    this.database = database;
    this.dbType = dbType.toLowerCase();
    this.attributes = attributes;
    this.subProtocol = subProtocol;
  }

  public static JDBCURL create(String jdbcString) {
    if (jdbcString == null) {
      return null;
    }

    try {
      jdbcString = jdbcString.trim();

      String[] parts = jdbcString.split("/");
      String[] hostParts = parts[2].split(":");
      if ((hostParts[0] == null) || (hostParts[0].trim().length() == 0)) {
        hostParts[0] = "localhost";
      }

      String attributes = null;
      String database = parts[3];
      if (database.contains("?")) {
        // For "app?a=1?b=2" only "a=1", the text between the first and second "?", is kept as
        // attributes.
        String[] dbAndAttributes = database.split("\\?");
        database = dbAndAttributes[0];
        attributes = dbAndAttributes[1];
      }

      // Drops the leading "jdbc", so "jdbc:postgresql" gives subProtocol "postgresql"; if several
      // tokens match, the last one sets the type.
      String[] subProtocolParts = parts[0].split(":");
      subProtocolParts = Arrays.copyOfRange(subProtocolParts, 1, subProtocolParts.length);
      String subProtocol = String.join(":", Arrays.asList(subProtocolParts));

      String type = null;
      for (String proto : subProtocolParts) {
        if ("mysql".equals(proto)) {
          type = proto;
        } else if ("postgresql".equals(proto)) {
          type = proto;
        }
      }

      if (type == null) {
        logger.error("Could not parse jdbcString [" + jdbcString + "]. Only MySQL and PostgreSQL are supported by this parser. ");
        return null;
      }

      // With no explicit port the default is filled in, so create never yields a null port;
      // "db:abc" fails parseInt and create returns null.
      int port = (hostParts.length == 1) ? type.equalsIgnoreCase("mysql") ? 3306 : 5432 : Integer.parseInt(hostParts[1]);

      return new JDBCURL(hostParts[0], port, type, subProtocol, database, attributes);
    } catch (Exception e) {
      logger.error("Could not parse jdbcString [" + jdbcString + "].", e);
      return null;
    }
  }

  public boolean isMysql() {
    return dbType.equals("mysql");
  }

  public boolean isPostgresql() {
    return dbType.equals("postgresql");
  }

  public String rootDatabaseURL() {
    return toJDBCString(isMysql() ? "mysql" : "postgres");
  }

  @Override
  public String toString() {
    return toJDBCString(database);
  }

  private String toJDBCString(String dbName) {
    StringBuilder sb = new StringBuilder("jdbc:")
        .append(subProtocol)
        .append("://")
        .append(host);

    if (port != null) {
      sb.append(":").append(port);
    }
    sb.append("/")
        .append(dbName);

    if (attributes != null) {
      sb.append("?").append(attributes);
    }

    return sb.toString();
  }
}
