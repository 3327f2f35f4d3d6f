/*
 * Chooses how a UUID is stored by reading the engine recorded in CurrentDatabaseEngine.current.
 * Under MySQL the UUID goes out as 16 raw bytes; for any other engine the UUID object is handed to
 * the driver. Reads accept whatever object the driver returns and convert it in one helper, so
 * both column forms read back.
 */
package com.zalvono.mybatis;

import com.zalvono.jdbc.CurrentDatabaseEngine;

import java.nio.ByteBuffer;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a UUID in a PostgreSQL UUID column, or as 16 bytes in a MySQL BINARY(16) column.
 */
public class UUIDTypeHandler extends BaseTypeHandler<UUID> {
  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, UUID parameter, JdbcType jdbcType) throws SQLException {
    if (CurrentDatabaseEngine.current == CurrentDatabaseEngine.DatabaseEngine.mysql) {
      // The most significant long comes first, then the least, each big-endian (ByteBuffer's
      // default order). toUUID reads the bytes back in the same order.
      ps.setBytes(i, ByteBuffer.allocate(16).putLong(parameter.getMostSignificantBits()).putLong(parameter.getLeastSignificantBits()).array());
    } else {
      ps.setObject(i, parameter);
    }
  }

  @Override
  public UUID getNullableResult(ResultSet rs, String columnName) throws SQLException {
    return toUUID(rs.getObject(columnName));
  }

  @Override
  public UUID getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    return toUUID(rs.getObject(columnIndex));
  }

  @Override
  public UUID getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    return toUUID(cs.getObject(columnIndex));
  }

  private UUID toUUID(Object value) {
    // A byte array is taken to be the 16-byte MySQL form.
    if (value instanceof byte[]) {
      ByteBuffer buffer = ByteBuffer.wrap((byte[]) value);
      return new UUID(buffer.getLong(), buffer.getLong());
    }

    // Any other non-null value, such as a driver UUID object or a string, is parsed from its
    // canonical text form.
    return value == null ? null : UUID.fromString(value.toString());
  }
}
