/*
 * MyBatis handler that binds an Id as its wrapped Integer and reads an integer column back into an
 * Id. BaseTypeHandler calls these methods for non-null parameters, and reads turn SQL NULL into a
 * null Id.
 */
package com.zalvono.mybatis;

import com.zalvono.domain.Id;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores an Id in an integer column.
 */
public class IdTypeHandler extends BaseTypeHandler<Id> {
  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, Id parameter, JdbcType jdbcType) throws SQLException {
    // Binds the wrapped Integer through setObject rather than setInt.
    ps.setObject(i, parameter.id);
  }

  @Override
  public Id getNullableResult(ResultSet rs, String columnName) throws SQLException {
    // getInt gives 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a missing value.
    int id = rs.getInt(columnName);
    return rs.wasNull() ? null : new Id(id);
  }

  @Override
  public Id getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    int id = rs.getInt(columnIndex);
    return rs.wasNull() ? null : new Id(id);
  }

  @Override
  public Id getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    int id = cs.getInt(columnIndex);
    return cs.wasNull() ? null : new Id(id);
  }
}
