package com.zalvono.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;

/**
 * Runs a query on a connection that the caller keeps open.
 */
public class Select {
  private final Connection connection;

  private final String sql;

  public Select(Connection connection, String sql) {
    this.connection = connection;
    this.sql = sql;
  }

  /**
   * @return The first row built by the mapper, or null when the query returns no rows.
   */
  public <T> T singleResult(Function<ResultSet, T> mapper) {
    try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
      return rs.next() ? mapper.apply(rs) : null;
    } catch (SQLException e) {
      throw new JDBCException(e);
    }
  }
}
