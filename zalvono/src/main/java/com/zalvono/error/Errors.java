/*
 * Collects errors keyed by field, plus general errors, and can merge other collections in.
 * NON_EMPTY drops the empty map or list from the JSON output.
 */
package com.zalvono.error;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Field and general errors, serialized to JSON as they are.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Errors {
  /**
   * Insertion order is kept, so fields appear in JSON in the order they were first added.
   */
  public final Map<String, List<Error>> fieldErrors = new LinkedHashMap<>();

  public final List<Error> generalErrors = new ArrayList<>();

  public Errors add(Errors other) {
    // Appends each of the other collection's lists to this one's list for the same field, creating
    // the list if needed; the other collection is only read.
    other.fieldErrors.forEach((field, errors) -> fieldErrors.computeIfAbsent(field, key -> new ArrayList<>()).addAll(errors));
    generalErrors.addAll(other.generalErrors);
    return this;
  }

  /**
   * The arguments of a message are not kept; the code names the error.
   */
  public Errors addFieldError(String field, String code, String message, Object... args) {
    // Passes null data, which NON_NULL on Error leaves out of the JSON.
    return addFieldError(field, code, message, null, args);
  }

  public Errors addFieldError(String field, String code, String message, Map<String, Object> data, Object... args) {
    fieldErrors.computeIfAbsent(field, key -> new ArrayList<>()).add(new Error(code, message, data));
    return this;
  }

  public Errors addGeneralError(String code, String message) {
    generalErrors.add(new Error(code, message, null));
    return this;
  }

  public boolean empty() {
    return size() == 0;
  }

  public int size() {
    // Counts errors, not fields: two errors on one field plus one general error give 3.
    return generalErrors.size() + fieldErrors.values().stream().mapToInt(List::size).sum();
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public static class Error {
    public String code;

    public Map<String, Object> data;

    public String message;

    public Error(String code, String message, Map<String, Object> data) {
      this.code = code;
      this.message = message;
      this.data = data;
    }
  }
}
