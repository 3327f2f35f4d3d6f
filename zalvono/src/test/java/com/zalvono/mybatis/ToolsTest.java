/*
 * Tests JDBCTools column getters against a live local PostgreSQL query, and MyBatisTools string
 * and list helpers without a database. The expectations pin down null handling, enum lookup by
 * ordinal and epoch-millisecond instants. They also cover prefixed column aliases, reordering
 * results by an id list, and converting mixed values to Ids.
 */
package com.zalvono.mybatis;

import com.zalvono.domain.Id;
import com.zalvono.domain.Identifiable;
import com.zalvono.jdbc.CurrentDatabaseEngine.DatabaseEngine;
import com.zalvono.jdbc.JDBCException;
import com.zalvono.jdbc.JDBCTools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class ToolsTest {
  @Test
  public void jdbcTools() throws Exception {
    // A one-row SELECT of literals supplies every case: a typed NULL, small ints, and a BIGINT
    // literal holding epoch milliseconds.
    try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/zalvono_test", "dev", "dev");
         ResultSet rs = connection.createStatement().executeQuery("SELECT NULL::int AS missing, 7 AS seven, 1 AS ordinal, 1700000000123 AS instant")) {
      rs.next();
      assertNull(JDBCTools.getInteger(rs, "missing"));
      // Indexes are 1-based, so index 2 is the column seven.
      assertEquals(7, JDBCTools.getInteger(rs, 2));
      // The stored int 1 is used as an index into DatabaseEngine.values(), which yields
      // postgresql.
      assertEquals(DatabaseEngine.postgresql, JDBCTools.getEnumByOrdinal(rs, DatabaseEngine.values(), "ordinal"));
      assertEquals(Instant.ofEpochMilli(1700000000123L), JDBCTools.getInstant(rs, "instant").toInstant());
      // Reading a column the result does not have fails with JDBCException.
      assertThrows(JDBCException.class, () -> JDBCTools.getShort(rs, "absent"));
    }
  }

  @Test
  public void myBatisTools() {
    assertEquals("u.id AS u_id, u.name AS u_name", MyBatisTools.columns("u", "id", "name"));
    // Only the argument inside a function gets the table prefix, and the alias uses the bare
    // column name: MAX(id) becomes MAX(u.id) AS u_id.
    assertEquals("MAX(u.id) AS u_id, u.name AS u_name", MyBatisTools.columnsWithFunctions("u", "MAX(id)", "name"));
    assertEquals("LEFT(u.username, 5) AS u_username", MyBatisTools.columnsWithFunctions("u", "LEFT(username, 5)"));
    // The column len also appears inside the function name length, yet only the argument is
    // prefixed.
    assertEquals("length(u.len) AS u_len", MyBatisTools.columnsWithFunctions("u", "length(len)"));

    Identifiable one = identifiable(1);
    Identifiable two = identifiable(2);
    // Ids may be Id objects or plain ints. Results follow the id order, and id 3, which matches
    // nothing, is left out.
    assertEquals(List.of(two, one), MyBatisTools.order(List.of(one, two), List.of(new Id(2), 1, 3)));
    // A key extractor takes the place of the id, so the strings are ordered by length: 2, then 1.
    assertEquals(List.of("bb", "a"), MyBatisTools.order(List.of("a", "bb"), List.of(2, 1), String::length));
    // Ints and Identifiables are both accepted, so the second element becomes an Id with id 2.
    assertEquals(2, MyBatisTools.toIds(List.of(5, two)).get(1).id);
    // A String is rejected as an id.
    assertThrows(IllegalArgumentException.class, () -> MyBatisTools.toIds(List.of("5")));
  }

  private Identifiable identifiable(int id) {
    Identifiable identifiable = new Identifiable();
    identifiable.id = id;
    return identifiable;
  }
}
