/*
 * Runs one Validator chain that mixes passing and failing checks, then asserts which branch
 * callbacks fired and which field errors were collected with which codes. A second test checks
 * that JSON length validation fails fast when no ObjectMapper was supplied.
 */
package com.zalvono.validator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalvono.error.Errors;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class ValidatorTest {
  @Test
  public void chainCollectsFieldErrors() {
    List<String> branches = new ArrayList<>();
    // The null URL and the well-formed email pass, so neither leaves a field error.
    Errors errors = new Validator(new ObjectMapper())
        .notBlank("", "name")
        .ifLastCheckHadError(() -> branches.add("blank"))
        .notMissing(null, "id")
        .maxLengthJSON(List.of("abc"), 5, "json")
        .validURL("not a url", "url")
        .validAbsoluteHttpURL((URL) null, "callback")
        .email("user@example.com", "email")
        .email("user.example.com", "bad")
        .empty(List.of("a"), "items", "[custom]items", items -> String.valueOf(items.size()))
        .ifNoErrors(() -> branches.add("none"))
        .forEach(List.of("ok", " "), (validator, value, index) -> validator.notBlank(value, "values[" + index + "]"))
        .done();

    // ifNoErrors is skipped because errors already exist by the time it runs.
    assertEquals(List.of("blank"), branches);
    // The expected keys follow the order of the failing calls. Only the index 1 element, " ", is
    // blank after trimming.
    assertEquals(List.of("name", "id", "json", "url", "bad", "items", "values[1]"), new ArrayList<>(errors.fieldErrors.keySet()));
    assertEquals("[blank]name", errors.fieldErrors.get("name").get(0).code);
    assertEquals("[missing]id", errors.fieldErrors.get("id").get(0).code);
    // The list ["abc"] serializes to 7 characters, which is more than 5.
    assertEquals("[tooLong]json", errors.fieldErrors.get("json").get(0).code);
    assertEquals("[invalidURL]url", errors.fieldErrors.get("url").get(0).code);
    assertEquals("[notEmail]bad", errors.fieldErrors.get("bad").get(0).code);
    assertEquals("[custom]items", errors.fieldErrors.get("items").get(0).code);
  }

  @Test
  public void maxLengthJSONNeedsAnObjectMapper() {
    // The no-argument constructor leaves the mapper null, so the call throws before serializing.
    assertThrows(UnsupportedOperationException.class, () -> new Validator().maxLengthJSON(List.of(1), 10, "json"));
  }
}
