package com.zalvono.jdbc;

/**
 * Unchecked wrapper of a JDBC failure.
 */
public class JDBCException extends RuntimeException {
  public JDBCException(Throwable cause) {
    super(cause);
  }
}
