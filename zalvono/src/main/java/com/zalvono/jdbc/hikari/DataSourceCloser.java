package com.zalvono.jdbc.hikari;

import java.io.Closeable;
import java.io.IOException;

import javax.sql.DataSource;

/**
 * Closes a DataSource that holds resources, such as a connection pool.
 */
public class DataSourceCloser implements Closeable {
  private final DataSource dataSource;

  public DataSourceCloser(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  public void close() throws IOException {
    if (dataSource instanceof Closeable) {
      ((Closeable) dataSource).close();
    }
  }
}
