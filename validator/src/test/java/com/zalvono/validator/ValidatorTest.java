/*
 * Tests the fluent Validator as a caller sees it. Each failing check is expected to add an error
 * under its field name with a code shaped "[kind]field". Callbacks registered with
 * ifLastCheckHadError, ifLastCheckHadNoError and ifNoErrors run or not depending on the checks
 * before them. done() or getErrors() then hands back the collected Errors.
 */
package com.zalvono.validator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalvono.error.Errors;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ValidatorTest {
  @Test
  public void chainCollectsFieldErrors() throws Exception {
    // Records which conditional callbacks ran, in the order they ran.
    List<String> branches = new ArrayList<>();
    Errors errors = new Validator()
        .notBlank("  ", "name")
        .ifLastCheckHadError(() -> branches.add("blank"))
        .notMissing(null, "id")
        .maxLength("abcd", 3, "code")
        .validAbsoluteHttpURL(URI.create("/relative"), "url")
        .validAbsoluteHttpURL((URL) null, "callback")
        .validAbsoluteHttpURL(new URL("https://example.com"), "home")
        .ifLastCheckHadNoError(() -> branches.add("url"))
        .ifNoErrors(() -> branches.add("none"))
        .forEach(List.of("ok", ""), (validator, value, index) -> validator.notBlank(value, "values[" + index + "]"))
        .done();

    // "blank" is there because the all-space name failed, and "url" because the https URL passed.
    // "none" is missing because earlier checks had already added errors.
    assertEquals(List.of("blank", "url"), branches);
    assertEquals("[blank]name", errors.fieldErrors.get("name").get(0).code);
    assertEquals("[missing]id", errors.fieldErrors.get("id").get(0).code);
    assertEquals("[tooLong]code", errors.fieldErrors.get("code").get(0).code);
    assertEquals("[invalidURL]url", errors.fieldErrors.get("url").get(0).code);
    assertEquals("[blank]values[1]", errors.fieldErrors.get("values[1]").get(0).code);
    // A null URL is expected to pass validAbsoluteHttpURL without adding an error.
    assertFalse(errors.fieldErrors.containsKey("callback"));
    // The five errors are name, id, code, url and values[1]; "ok" at index 0 passes.
    assertEquals(5, errors.size());
  }

  @Test
  public void emailAndIPAddresses() {
    Validator validator = new Validator()
        .email("user.name+tag@example.com", "ok1")
        .email("user@[192.168.0.1]", "ok2")
        .email("user@@example.com", "email")
        .ipv4("192.168.0.255", "ok3")
        .ipv4("256.1.1.1", "ipv4")
        .ipv6("fe80::1", "ok4")
        .ipv6("::ffff:10.0.0.1", "ok5")
        .ipv6("fe80::g1", "ipv6")
        .ipAddress("10.0.0.1", "ok6")
        .ipAddress("example.com", "ip");
    // fieldErrors is a LinkedHashMap, so this list checks both which checks failed and that fields
    // appear in call order. None of the "ok" fields are present.
    assertEquals(List.of("email", "ipv4", "ipv6", "ip"), new ArrayList<>(validator.getErrors().fieldErrors.keySet()));
    assertEquals("[notEmail]email", validator.getErrors().fieldErrors.get("email").get(0).code);
    assertTrue(validator.hasErrors());
  }

  @Test
  public void customCodesAndNestedChecks() {
    // The custom code given to empty is expected to replace the default code when the one-item
    // list fails the check.
    Errors errors = new Validator(new ObjectMapper())
        .empty(List.of("a"), "items", "[custom]items", items -> String.valueOf(items.size()))
        .check(validator -> validator.maxLengthJSON(List.of("abc"), 3, "json"))
        .done();
    assertEquals("[custom]items", errors.fieldErrors.get("items").get(0).code);
    // The JSON form ["abc"] is 7 characters long, past the limit of 3.
    assertEquals("[tooLong]json", errors.fieldErrors.get("json").get(0).code);
  }

  @Test
  public void maxLengthJSONNeedsAnObjectMapper() {
    // The no-argument Validator has no ObjectMapper to serialize with, so the JSON length check is
    // expected to throw.
    assertThrows(UnsupportedOperationException.class, () -> new Validator().maxLengthJSON(List.of(1), 10, "json"));
  }
}
