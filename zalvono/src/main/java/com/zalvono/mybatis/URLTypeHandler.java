/*
 * Maps java.net.URL to a string column for MyBatis. Writes store toString(), and the three read
 * paths share one helper that parses the stored string back into a URL.
 */
package com.zalvono.mybatis;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a URL as its string form.
 */
public class URLTypeHandler extends BaseTypeHandler<URL> {
  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, URL parameter, JdbcType jdbcType) throws SQLException {
    ps.setString(i, parameter.toString());
  }

  @Override
  public URL getNullableResult(ResultSet rs, String columnName) throws SQLException {
    return toURL(rs.getString(columnName));
  }

  @Override
  public URL getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    return toURL(rs.getString(columnIndex));
  }

  @Override
  public URL getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    return toURL(cs.getString(columnIndex));
  }

  private URL toURL(String value) throws SQLException {
    try {
      // A null column maps to null. Any other value must parse as a URL.
      return value == null ? null : new URL(value);
    } catch (MalformedURLException e) {
      // A stored string that is not a valid URL fails the mapper call with an SQLException
      // carrying the bad value; it is never returned as null.
      throw new SQLException("Invalid URL [" + value + "]", e);
    }
  }
}
