/*
 * MyBatis handler that passes a LocalDate straight to and from the JDBC driver, using the
 * java.time mapping of JDBC 4.2.
 */
package com.zalvono.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a LocalDate in a DATE column.
 */
public class LocalDateTypeHandler extends BaseTypeHandler<LocalDate> {
  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, LocalDate parameter, JdbcType jdbcType) throws SQLException {
    // Hands the LocalDate to the driver unchanged, with no conversion to java.sql.Date.
    ps.setObject(i, parameter);
  }

  @Override
  public LocalDate getNullableResult(ResultSet rs, String columnName) throws SQLException {
    // getObject with a target class returns null for SQL NULL, so no wasNull check is needed,
    // unlike in IdTypeHandler.
    return rs.getObject(columnName, LocalDate.class);
  }

  @Override
  public LocalDate getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    return rs.getObject(columnIndex, LocalDate.class);
  }

  @Override
  public LocalDate getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    return cs.getObject(columnIndex, LocalDate.class);
  }
}
