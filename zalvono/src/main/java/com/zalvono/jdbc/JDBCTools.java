/*
 * Reads single columns from a JDBC ResultSet by index or label and rethrows any SQLException as an
 * unchecked JDBCException built from it. The typed readers call wasNull right after the primitive
 * getter because getInt, getShort and getLong report SQL NULL as 0, so NULL comes back as null
 * instead of zero.
 */
package com.zalvono.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Utility methods to simplify some common JDBC result set methods.
 *
 */
public class JDBCTools {
  /**
   * The cast is unchecked and erased, so a column whose object type differs from T only fails with
   * ClassCastException where the caller uses the result.
   */
  @SuppressWarnings("unchecked")
  public static <T> T get(ResultSet rs, int column) {
    try {
      return (T) rs.getObject(column);
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  @SuppressWarnings("unchecked")
  public static <T> T get(ResultSet rs, String column) {
    try {
      return (T) rs.getObject(column);
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static Integer getInteger(ResultSet rs, int column) {
    try {
      int i = rs.getInt(column);
      // Must follow getInt on the same column with no other read between, since wasNull reports on
      // the last column read.
      if (rs.wasNull()) {
        return null;
      }

      return i;
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static Integer getInteger(ResultSet rs, String column) {
    try {
      int i = rs.getInt(column);
      if (rs.wasNull()) {
        return null;
      }

      return i;
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static Short getShort(ResultSet rs, int column) {
    try {
      short i = rs.getShort(column);
      if (rs.wasNull()) {
        return null;
      }

      return i;
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static Short getShort(ResultSet rs, String column) {
    try {
      short i = rs.getShort(column);
      if (rs.wasNull()) {
        return null;
      }

      return i;
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static <T extends Enum<T>> T getEnumByOrdinal(ResultSet rs, T[] values, String columnName) throws JDBCException {
    try {
      int index = rs.getInt(columnName);
      if (rs.wasNull()) {
        return null;
      }
      // The stored int is used directly as an array index: with values from Enum.values(), 2
      // yields the third constant, and a negative or too-large value throws
      // ArrayIndexOutOfBoundsException.
      return values[index];
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static ZonedDateTime getInstant(ResultSet rs, String columnName) {
    try {
      long instant = rs.getLong(columnName);
      if (rs.wasNull()) {
        return null;
      }
      // The long is read as epoch milliseconds, so 86400000 becomes midnight one day after the
      // epoch, always at offset UTC whatever the JVM's default zone.
      return ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant), ZoneOffset.UTC);
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }

  public static ZonedDateTime getInstant(ResultSet rs, int column) {
    try {
      long instant = rs.getLong(column);
      if (rs.wasNull()) {
        return null;
      }
      return ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant), ZoneOffset.UTC);
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }
}
