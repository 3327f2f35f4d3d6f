package com.zalvono.mybatis;

import com.zalvono.domain.Id;
import com.zalvono.domain.Identifiable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple tools for helping increase productivity when dealing with MyBatis.
 *
 */
public class MyBatisTools {
  /**
   * Generates a column list to be used within a SQL statement. For example:
   *
   * <pre>
   * SELECT
   *   columns("u", "id", "username"),
   *   columns("c", "id", "name")
   * FROM
   *   users u join companies c on (u.company_id = c.id)
   * </pre>
   *
   * @param prefix  The table alias or table name. Example "u" or "c" in the example above.
   * @param columns One or more column names to add to the SQL statement.
   * @return The column list string.
   */
  public static String columns(String prefix, String... columns) {
    StringBuilder build = new StringBuilder();
    for (String column : columns) {
      if (build.length() > 0) {
        build.append(", ");
      }
      build.append(prefix).append(".").append(column).append(" AS ").append(prefix).append("_").append(column);
    }

    return build.toString();
  }

  /**
   * Generates a column list with nested functions to be used within a SQL statement. For example:
   *
   * <pre>
   * SELECT
   *   columns("u", "id", "username"),
   *   columns("c", "id", "name")
   *   columnsWithFunctions("u", "MAX(id)", "LEFT(username, 5)"),
   *   columnsWithFunctions("c", "MIN(id)", "right(name, 3)")
   * FROM
   *   users u join companies c on (u.company_id = c.id)
   * </pre>
   *
   * @param prefix  The table alias or table name. Example "u" or "c" in the example above.
   * @param columns One or more column names to add to the SQL statement.
   * @return The column list string.
   */
  public static String columnsWithFunctions(String prefix, String... columns) {
    StringBuilder build = new StringBuilder();
    for (String column : columns) {
      if (build.length() > 0) {
        build.append(", ");
      }

      if (column.matches(".+\\(.+\\)")) {
        int start = column.indexOf("(");
        String col = column.substring(start + 1).split("[,)]")[0];
        build.append(column, 0, start + 1).append(prefix).append(".").append(column.substring(start + 1))
            .append(" AS ").append(prefix).append("_").append(col);
      } else {
        build.append(prefix).append(".").append(column).append(" AS ").append(prefix).append("_").append(column);
      }
    }

    return build.toString();
  }

  /**
   * Reorders the identifiables by the ids in the List of Integer (or Id) objects.
   * <p>
   * This method can be used to reorder Identifiable objects by ID based upon an ordered List of id objects. Objects
   * whose id is not in the order List are left out of the result.
   *
   * @param objects The objects to order into the List.
   * @param order   The list of objects to be used to order the identifiables.
   * @return The ordered list of objects.
   */
  public static <T extends Identifiable> List<T> order(List<T> objects, List<?> order) {
    Map<Integer, T> map = new HashMap<>();
    for (T t : objects) {
      map.put(t.id, t);
    }

    List<T> ordered = new ArrayList<>(objects.size());
    for (Object obj : order) {
      Integer id = obj instanceof Integer ? (Integer)obj : ((Id)obj).id;
      T t = map.get(id);
      if (t != null) {
        ordered.add(t);
      }
    }

    return ordered;
  }

  /**
   * Reorders the list of objects by value extracted from the object using the Extractor. This is particularly useful
   * for reordering data sets with compound keys.
   *
   * @param <T>       The object type.
   * @param <U>       The key type.
   * @param objects   The objects to sort into the order provided.
   * @param order     The order to sort by.
   * @param extractor The extractor used to extract the key from the object.
   * @return The ordered list of objects.
   */
  public static <T, U> List<T> order(List<T> objects, List<U> order, Extractor<T, U> extractor) {
    Map<U, T> map = new HashMap<>();
    for (T t : objects) {
      map.put(extractor.extract(t), t);
    }

    List<T> ordered = new ArrayList<>(objects.size());
    for (U obj : order) {
      T t = map.get(obj);
      if (t != null) {
        ordered.add(t);
      }
    }

    return ordered;
  }

  public static List<Id> toIds(List<?> list) {
    List<Id> to = new ArrayList<>();
    for (Object id : list) {
      if (id instanceof Integer) {
        to.add(new Id((Integer) id));
      } else if (id instanceof Identifiable) {
        to.add(new Id(((Identifiable) id).id));
      } else {
        throw new IllegalArgumentException("Invalid List. The List must only contain Integer or Identifiable instances.");
      }
    }

    return to;
  }

  public interface Extractor<T, U> {
    U extract(T object);
  }
}
