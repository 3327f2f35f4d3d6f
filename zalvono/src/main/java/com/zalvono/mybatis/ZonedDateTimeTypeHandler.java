/*
 * Persists a ZonedDateTime as epoch milliseconds in a numeric column, so the zone is dropped on
 * write. The result-set reads delegate to JDBCTools.getInstant. The callable-statement read
 * rebuilds the value inline at UTC.
 */
package com.zalvono.mybatis;

import com.zalvono.jdbc.JDBCTools;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a ZonedDateTime as epoch milliseconds and reads it back in UTC.
 */
public class ZonedDateTimeTypeHandler extends BaseTypeHandler<ZonedDateTime> {
  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, ZonedDateTime parameter, JdbcType jdbcType) throws SQLException {
    // Sub-millisecond precision is cut: 5_000_000 nanoseconds stores as 5 ms, and 5_000_001 would
    // also come back as 5 ms.
    ps.setLong(i, parameter.toInstant().toEpochMilli());
  }

  @Override
  public ZonedDateTime getNullableResult(ResultSet rs, String columnName) {
    return JDBCTools.getInstant(rs, columnName);
  }

  @Override
  public ZonedDateTime getNullableResult(ResultSet rs, int columnIndex) {
    return JDBCTools.getInstant(rs, columnIndex);
  }

  @Override
  public ZonedDateTime getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    long instant = cs.getLong(columnIndex);
    // getLong returns 0 for SQL NULL, so wasNull must be checked straight after it to tell a null
    // column from the epoch.
    return cs.wasNull() ? null : ZonedDateTime.ofInstant(Instant.ofEpochMilli(instant), ZoneOffset.UTC);
  }
}
