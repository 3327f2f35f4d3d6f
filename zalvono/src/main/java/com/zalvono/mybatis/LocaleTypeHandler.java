/*
 * Maps java.util.Locale to a string column for MyBatis. Writes store the BCP 47 language tag with
 * hyphens turned into underscores. All three read paths pass the column string to one private
 * helper that reverses the swap. BaseTypeHandler deals with null parameters, so only non-null
 * Locales reach the write method.
 */
package com.zalvono.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a Locale as its language tag with underscores, such as en_US or zh_Hant_TW.
 */
public class LocaleTypeHandler extends BaseTypeHandler<Locale> {
  @Override
  public void setNonNullParameter(PreparedStatement ps, int i, Locale parameter, JdbcType jdbcType) throws SQLException {
    ps.setString(i, parameter.toLanguageTag().replace('-', '_'));
  }

  @Override
  public Locale getNullableResult(ResultSet rs, String columnName) throws SQLException {
    return toLocale(rs.getString(columnName));
  }

  @Override
  public Locale getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
    return toLocale(rs.getString(columnIndex));
  }

  @Override
  public Locale getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
    return toLocale(cs.getString(columnIndex));
  }

  private Locale toLocale(String value) {
    // Underscores go back to hyphens because forLanguageTag parses only hyphenated tags, so
    // zh_Hant_TW is read as zh-Hant-TW. A null column stays null.
    return value == null ? null : Locale.forLanguageTag(value.replace('_', '-'));
  }
}
