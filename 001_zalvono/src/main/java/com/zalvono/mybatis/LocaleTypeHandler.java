package com.zalvono.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a Locale as its string form, such as en_US.
 */
public class LocaleTypeHandler extends BaseTypeHandler<Locale> {
  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, Locale parameter, JdbcType jdbcType) throws SQLException {
    ps.setString(i, parameter.toString());
  }

  @Override
  public Locale getNullableResult(ResultSet rs, String columnName) throws SQLException {
    return LocaleUtils.toLocale(rs.getString(columnName));
  }

  @Override
  public Locale getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    return LocaleUtils.toLocale(rs.getString(columnIndex));
  }

  @Override
  public Locale getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    return LocaleUtils.toLocale(cs.getString(columnIndex));
  }
}
