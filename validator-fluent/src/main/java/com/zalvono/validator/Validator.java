package com.zalvono.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalvono.error.Errors;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Fluent validator that collects field errors into one Errors instance. Every check ends in
 * ensureWithCode, where a true condition passes and a false one records an error. So "blank",
 * "empty", "missing" and "notDuplicate" pass only when the value is blank, empty, null or absent.
 * Their "not" forms pass in the opposite case.
 */
public class Validator {
  private static String ATOM =
      "[a-z0-9!#$%&'*+/=?^_`{|}~-]";
  private static String DOMAIN = "(" + ATOM + "+(\\." + ATOM + "+)*"; // subdomains

  // test that domain is either a valid subdomain or ip address (2 forms)
  private static String IP_DOMAIN = "\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\]";
  private static Pattern pattern = Pattern.compile("^" + ATOM + "+(\\." + ATOM + "+)*@"
      + DOMAIN
      + "|"
      + IP_DOMAIN
      + ")$", Pattern.CASE_INSENSITIVE);
  /**
   * One Errors instance per validator. done(), getErrors() and withErrors() all work on it.
   */
  private final Errors errors = new Errors();

  private final ObjectMapper objectMapper;

  /**
   * Set on every ensureWithCode call. The ifTrue, ifFalse, withErrors and validate methods leave
   * it unchanged.
   */
  private boolean lastCheckHadError = false;

  /**
   * Leaves objectMapper null, which makes the maxLengthJSON methods throw.
   */
  public Validator() {
    this(null);
  }

  public Validator(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  /**
   * Check if the string is empty.
   *
   * @param value  The value.
   * @param field  field
   * @param values The optional value parameters.
   * @return this
   */
  public Validator blank(String value, String field, Object... values) {
    return blankWithCode(value, field, "[notBlank]" + field, values);
  }

  /**
   * Check if the string is empty.
   *
   * @param value  The value.
   * @param field  field
   * @param code   The Custom error code.
   * @param values The optional value parameters.
   * @return this
   */
  public Validator blankWithCode(String value, String field, String code, Object... values) {
    // Passes when value is null or only whitespace, and records an error otherwise.
    return ensureWithCode(value == null || value.trim().length() == 0, field, code, values);
  }

  /**
   * This will return the Errors object.
   *
   * @return The errors object.
   */
  public Errors done() {
    // Returns the live instance, not a copy, so later checks on this validator still change it.
    return errors;
  }

  /**
   * This will call the consumer providing the Errors object and additionally return the size of the errors object.
   *
   * @param consumer consumer
   * @return The errors size.
   */
  public int done(Consumer<Errors> consumer) {
    // The size is read after the consumer runs, so errors the consumer adds are counted.
    consumer.accept(errors);
    return errors.size();
  }

  /**
   * Validate the email.
   *
   * @param value  The value.
   * @param field  The field name.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator email(String value, String field, Object... values) {
    return emailWithCode(value, field, "[notEmail]" + field, values);
  }

  /**
   * Validate the email.
   *
   * @param value  The value.
   * @param field  The field name.
   * @param code   The Custom error code.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator emailWithCode(String value, String field, String code, Object... values) {
    // value must not be null, because Pattern.matcher throws on null.
    Matcher m = pattern.matcher(value);
    return ensureWithCode(m.matches(), field, code, values);
  }

  /**
   * Check if the collection is empty.
   *
   * @param items  The collection to test.
   * @param field  The field name.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator empty(Collection<?> items, String field, Object... values) {
    return emptyWithCode(items, field, "[notEmpty]" + field, values);
  }

  /**
   * Test if a collection is empty and apply a function to pass template values to the error.
   *
   * @param items    The collection to test.
   * @param field    The field name.
   * @param code     The Custom error code.
   * @param function The function that transforms the collection to template values.
   * @param <T>      The type of the collection.
   * @return This validator
   */
  public <T> Validator empty(Collection<T> items, String field, String code, Function<Collection<T>, String> function) {
    return emptyWithCode(items, field, code, function);
  }

  /**
   * Check if the collection is empty.
   *
   * @param items  The collection to check.
   * @param field  The field name.
   * @param code   The Custom error code.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator emptyWithCode(Collection<?> items, String field, String code, Object... values) {
    return ensureWithCode(items == null || items.isEmpty(), field, code, values);
  }

  /**
   * Test if a collection is empty and apply a function to pass template values to the error.
   *
   * @param items    The collection to test.
   * @param field    The field name.
   * @param code     The Custom error code.
   * @param function The function that transforms the collection to template values.
   * @param <T>      The type of the collection.
   * @return This validator
   */
  public <T> Validator emptyWithCode(Collection<T> items, String field, String code, Function<Collection<T>, String> function) {
    // The function is applied only when the collection is non-empty, so it never receives null.
    boolean check = items == null || items.isEmpty();

    if (check) {
      return ensureWithCode(check, field, code);
    } else {
      return ensureWithCode(check, field, code, function.apply(items));
    }
  }

  /**
   * Ensure that the value or condition is true.
   *
   * @param check   The boolean condition.
   * @param field   The field name.
   * @param message The error code prefix.
   * @param values  The optional value parameters.
   * @return This validator
   */
  public Validator ensure(boolean check, String field, String message, Object... values) {
    // message is a prefix joined directly to the field. For example "[bad]" with "email" gives the
    // code "[bad]email".
    return ensureWithCode(check, field, message + field, values);
  }

  /**
   * Ensure the check is true.
   *
   * @param check  The check.
   * @param field  The field name.
   * @param code   The Custom error code.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator ensureWithCode(boolean check, String field, String code, Object... values) {
    // Single point where errors are recorded. lastCheckHadError reflects only this most recent
    // call, while the errors object keeps everything recorded so far.
    if (!check) {
      lastCheckHadError = true;
      errors.addFieldError(field, code, null, values);
    } else {
      lastCheckHadError = false;
    }

    return this;
  }

  /**
   * Test every value within a collection using a triconsumer, which consumes this validator, the value in the collection and the index of the value.
   *
   * @param collection The collection of values
   * @param consumer   The consumer.
   * @param <T>        The type of the values in the collection.
   * @return This validator.
   */
  public <T> Validator forEach(Iterable<T> collection, TriConsumer<Validator, T, Integer> consumer) {
    // A null collection is skipped without calling the consumer.
    if (collection == null) {
      return this;
    }

    // Indexes are zero-based and follow iteration order. The consumer receives this same
    // validator, so its checks add to this errors object.
    int index = 0;
    for (T t : collection) {
      consumer.consume(this, t, index);
      index++;
    }

    return this;
  }

  /**
   * Return the errors object.
   *
   * @return The errors object.
   */
  public Errors getErrors() {
    return errors;
  }

  /**
   * There errors object will be inspected and return true if it contains 1 or more errors.
   *
   * @return Whether the errors object has errors.
   */
  public boolean hasErrors() {
    return errors.size() != 0;
  }

  public Validator ifFalse(BooleanSupplier test, Consumer<Validator> consumer) {
    if (!test.getAsBoolean()) {
      consumer.accept(this);
    }

    return this;
  }

  public Validator ifFalse(boolean test, Consumer<Validator> consumer) {
    if (!test) {
      consumer.accept(this);
    }

    return this;
  }

  public Validator ifFalse(boolean test, Runnable runnable) {
    if (!test) {
      runnable.run();
    }

    return this;
  }

  /**
   * Runs only when the immediately preceding check failed, regardless of earlier failures.
   */
  public Validator ifLastCheckHadError(Consumer<Validator> consumer) {
    if (lastCheckHadError) {
      consumer.accept(this);
    }

    return this;
  }

  public Validator ifLastCheckHadError(Runnable runnable) {
    if (lastCheckHadError) {
      runnable.run();
    }

    return this;
  }

  /**
   * Also runs before any check has been made, because the flag starts false.
   */
  public Validator ifLastCheckHadNoError(Consumer<Validator> consumer) {
    if (!lastCheckHadError) {
      consumer.accept(this);
    }

    return this;
  }

  public Validator ifLastCheckHadNoError(Runnable runnable) {
    if (!lastCheckHadError) {
      runnable.run();
    }

    return this;
  }

  /**
   * Looks at every recorded error, including those merged in through withErrors, not only the last
   * check.
   */
  public Validator ifNoErrors(Consumer<Validator> consumer) {
    if (errors.empty()) {
      consumer.accept(this);
    }

    return this;
  }

  public Validator ifNoErrors(Runnable runnable) {
    if (errors.empty()) {
      runnable.run();
    }

    return this;
  }

  public Validator ifTrue(BooleanSupplier test, Consumer<Validator> consumer) {
    if (test.getAsBoolean()) {
      consumer.accept(this);
    }

    return this;
  }

  public Validator ifTrue(boolean test, Consumer<Validator> consumer) {
    if (test) {
      consumer.accept(this);
    }

    return this;
  }

  public Validator ifTrue(boolean test, Runnable runnable) {
    if (test) {
      runnable.run();
    }

    return this;
  }

  /**
   * Check the length of a string.
   *
   * @param string The string to check.
   * @param length The max length.
   * @param field  The field name.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator maxLength(String string, int length, String field, Object... values) {
    return maxLengthWithCode(string, length, field, "[tooLong]" + field, values);
  }

  /**
   * Convert the object to JSON and ensure its length is not longer than the provided length.
   *
   * @param object The object to convert.
   * @param length The max length.
   * @param field  The field name.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator maxLengthJSON(Object object, int length, String field, Object... values) {
    return maxLengthJSONWithCode(object, length, field, "[tooLong]" + field, values);
  }

  /**
   * Convert the object to JSON and ensure its length is not longer than the provided length.
   *
   * @param object The object to convert.
   * @param length The max length.
   * @param field  The field name.
   * @param code   The Custom error code.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator maxLengthJSONWithCode(Object object, int length, String field, String code, Object... values) {
    // Only the JSON checks need the ObjectMapper. A Validator built with the no-arg constructor
    // throws here.
    if (objectMapper == null) {
      throw new UnsupportedOperationException("Unsupported without an objectMapper. Provide the objectMapper on the constructor.");
    }

    try {
      // Length counts the characters of the serialized JSON. For example, the string abc becomes
      // "abc" with its quotes, giving length 5.
      return maxLengthWithCode(objectMapper.writeValueAsString(object), length, field, code, values);
    } catch (JsonProcessingException e) {
      // Serialization failure is rethrown unchecked rather than recorded as a field error.
      throw new RuntimeException(e);
    }
  }

  /**
   * Check the length of a string.
   *
   * @param string The string to check.
   * @param length The max length.
   * @param field  The field name.
   * @param code   The Custom error code.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator maxLengthWithCode(String string, int length, String field, String code, Object... values) {
    // A null string passes. Length is String.length(), counted in UTF-16 units.
    return ensureWithCode(string == null || string.length() <= length, field, code, values);
  }

  /**
   * Check the min length of a string.
   *
   * @param string The string to check.
   * @param length The min length.
   * @param field  The field name.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator minLength(String string, int length, String field, Object... values) {
    return minLengthWithCode(string, length, field, "[tooShort]" + field, values);
  }

  /**
   * Check the min length of a string.
   *
   * @param string The string to check.
   * @param length The min length.
   * @param field  The field name.
   * @param code   The Custom error code.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator minLengthWithCode(String string, int length, String field, String code, Object... values) {
    // A null string passes, so pair this with notMissing when a value is required.
    return ensureWithCode(string == null || string.length() >= length, field, code, values);
  }

  /**
   * Check if the value is null.
   *
   * @param value  The value to check.
   * @param field  The field name.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator missing(Object value, String field, Object... values) {
    return missingWithCode(value, field, "[notMissing]" + field, values);
  }

  /**
   * Check if the value is null.
   *
   * @param value  The value to check.
   * @param field  The field name.
   * @param code   The Custom error code.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator missingWithCode(Object value, String field, String code, Object... values) {
    return ensureWithCode(value == null, field, code, values);
  }

  /**
   * Check if the value's trimmed string is empty or null.
   *
   * @param string The value to check.
   * @param field  The field name.
   * @param values The optional value parameters.
   * @return this
   */
  public Validator notBlank(Object string, String field, Object... values) {
    return notBlankWithCode(string, field, "[blank]" + field, values);
  }

  /**
   * Check if the string contains any of the characters.
   *
   * @param value      The string to check.
   * @param characters The characters to verify do not appear in the string.
   * @param field      The field name.
   * @param values     The optional value parameters.
   * @return this
   */
  public Validator notContaining(String value, char[] characters, String field, Object... values) {
    return notContainingWithCode(value, characters, field, "[contains]" + field, values);
  }

  /**
   * Check if the string contains any of the characters.
   *
   * @param value      The string to check.
   * @param characters The characters to verify do not appear in the string.
   * @param field      The field name.
   * @param code       The Custom error code.
   * @param values     The optional value parameters.
   * @return this
   */
  public Validator notContainingWithCode(String value, char[] characters, String field, String code, Object... values) {
    // Only evaluated when value is non-null, because of the short-circuit on the last line.
    // characters must be non-null whenever value is.
    BooleanSupplier s = () -> {
      for (char character : characters) {
        if (value.indexOf(character) != -1) {
          return false;
        }
      }

      return true;
    };

    return ensureWithCode(value == null || s.getAsBoolean(), field, code, values);
  }

  /**
   * Check if the object retrieved using a supplier function is null. This is a great method to use for checking if the object already exists.
   *
   * @param object   The object.
   * @param supplier The supplier function that loads the existing object.
   * @param field    The field name.
   * @param values   The optional value parameters.
   * @param <T>      The type of the object.
   * @return This validator
   */
  public <T> Validator notDuplicate(T object, Function<T, T> supplier, String field, Object... values) {
    return notDuplicateWithCode(object, supplier, field, "[duplicate]" + field, values);
  }

  /**
   * Ensure that an object is not a duplicate of the other.
   *
   * @param other  The other object to check.
   * @param field  The field name.
   * @param values The optional value parameters.
   * @param <T>    The type of the object.
   * @return This validator
   */
  public <T> Validator notDuplicate(T other, String field, Object... values) {
    return notDuplicateWithCode(other, field, "[duplicate]" + field, values);
  }

  /**
   * Check if the other object is null.
   *
   * @param object   The object.
   * @param field    The field name.
   * @param code     The Custom error code.
   * @param values   The optional value parameters.
   * @param <T>      The type of the object.
   * @return This validator
   */
  public <T> Validator notDuplicateWithCode(T object, String field, String code, Object... values) {
    return ensureWithCode(object == null, field, code, values);
  }

  /**
   * Check if the object retrieved using a supplier function is null.
   *
   * @param object   The object.
   * @param supplier The supplier function that loads the existing object.
   * @param field    The field name.
   * @param code     The Custom error code.
   * @param values   The optional value parameters.
   * @param <T>      The type of the object.
   * @return This validator
   */
  public <T> Validator notDuplicateWithCode(T object, Function<T, T> supplier, String field, String code, Object... values) {
    // Passes only when the supplier finds nothing. The supplier is called even when object is
    // null.
    return ensureWithCode(supplier.apply(object) == null, field, code, values);
  }

  public Validator notEmpty(Collection<?> items, String field, Object... values) {
    return notEmptyWithCode(items, field, "[empty]" + field, values);
  }

  public Validator notEmptyWithCode(Collection<?> items, String field, String code, Object... values) {
    // A null collection fails.
    return ensureWithCode(items != null && items.size() > 0, field, code, values);
  }

  public Validator notInUse(boolean check, String field, Object... values) {
    return notInUseWithCode(check, field, "[inUse]" + field, values);
  }

  public Validator notInUseWithCode(boolean check, String field, String code, Object... values) {
    return ensureWithCode(check, field, code, values);
  }

  public <T> Validator notInactive(T object, Function<T, Boolean> supplier, String field, Object... values) {
    return notInactiveWithCode(object, supplier, field, "[inactive]" + field, values);
  }

  public <T> Validator notInactiveWithCode(T object, Function<T, Boolean> supplier, String field, String code, Object... values) {
    // Passes for a null object. Otherwise the supplier's Boolean is unboxed, so a null result
    // throws NullPointerException.
    return ensureWithCode(object == null || supplier.apply(object), field, code, values);
  }

  /**
   * Check if the value is not null.
   *
   * @param value  The value to check.
   * @param field  The field name.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator notMissing(Object value, String field, Object... values) {
    return notMissingWithCode(value, field, "[missing]" + field, values);
  }

  /**
   * Check if the value is not null.
   *
   * @param value  The value to check.
   * @param field  The field name.
   * @param code   The Custom error code.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator notMissingWithCode(Object value, String field, String code, Object... values) {
    return ensureWithCode(value != null, field, code, values);
  }

  /**
   * Check if the value's trimmed string is not empty or null.
   *
   * @param value  The value to check.
   * @param field  The field name.
   * @param code   The Custom error code.
   * @param values The optional value parameters.
   * @return this
   */
  public Validator notBlankWithCode(Object value, String field, String code, Object... values) {
    // Uses toString(), so any object can be checked. A value of only whitespace, for example "  ",
    // fails.
    return ensureWithCode(value != null && value.toString().trim().length() > 0, field, code, values);
  }

  /**
   * Validate the field with the provided boolean.
   *
   * @param check  The boolean result.
   * @param field  The field name.
   * @param values The optional value parameters.
   * @return This validator
   */
  public Validator valid(boolean check, String field, Object... values) {
    return ensureWithCode(check, field, "[invalid]" + field, values);
  }

  public Validator validAbsoluteHttpURL(URI uri, String field, Object... values) {
    return validAbsoluteHttpURLWithCode(uri, field, "[invalidURL]" + field, values);
  }

  public Validator validAbsoluteHttpURL(URL url, String field, Object... values) {
    return validAbsoluteHttpURLWithCode(url, field, "[invalidURL]" + field, values);
  }

  public Validator validAbsoluteHttpURLWithCode(URI uri, String field, String code, Object... values) {
    // isAbsolute guarantees a scheme, so getScheme is non-null here. Any scheme starting with
    // "http", including "https", passes. A null uri passes.
    BooleanSupplier s = () -> uri != null && uri.isAbsolute() && uri.getScheme().toLowerCase().startsWith("http");
    return ensureWithCode(uri == null || s.getAsBoolean(), field, code, values);
  }

  public Validator validAbsoluteHttpURLWithCode(URL url, String field, String code, Object... values) {
    URI uri = null;
    try {
      if (url != null) {
        uri = url.toURI();
      }
    } catch (URISyntaxException e) {
      return ensureWithCode(false, field, code, values);
    }

    return validAbsoluteHttpURLWithCode(uri, field, code, values);
  }

  public <T> Validator validObject(T object, String field, Object... values) {
    return validObjectWithCode(object, field, "[invalid]" + field, values);
  }

  public <T> Validator validObjectWithCode(T object, String field, String code, Object... values) {
    return ensureWithCode(object != null, field, code, values);
  }

  /**
   * Only checks that the pattern compiles and never matches anything against it. The error code is
   * always "[invalid]" + field. The function turns the syntax error into at most one template
   * value.
   */
  public Validator validPattern(String pattern, String field, Function<PatternSyntaxException, String> function) {
    Pattern p = null;
    try {
      p = Pattern.compile(pattern);
    } catch (PatternSyntaxException e) {
      String value = function.apply(e);

      // A null from the function means the error is added with no template values.
      if (value != null) {
        return ensureWithCode(false, field, "[invalid]" + field, value);
      }

      return ensureWithCode(false, field, "[invalid]" + field);
    }

    // A pattern that compiles returns without calling ensureWithCode, so lastCheckHadError keeps
    // the result of the previous check.
    return this;
  }

  public Validator validURL(String url, String field, Object... values) {
    return validURLWithCode(url, field, "[invalidURL]" + field, values);
  }

  public Validator validURL(URI uri, String field, Object... values) {
    return validURLWithCode(uri, field, "[invalidURL]" + field, values);
  }

  public Validator validURLWithCode(URI uri, String field, String code, Object... values) {
    BooleanSupplier s = () -> {
      try {
        // toURL throws IllegalArgumentException for a relative URI and MalformedURLException for
        // an unknown protocol. Both count as invalid.
        uri.toURL();
        return true;
      } catch (IllegalArgumentException | MalformedURLException e) {
        return false;
      }
    };

    return ensureWithCode(uri == null || s.getAsBoolean(), field, code, values);
  }

  public Validator validURLWithCode(String url, String field, String code, Object... values) {
    BooleanSupplier s = () -> {
      try {
        new URL(url);
        return true;
      } catch (IllegalArgumentException | MalformedURLException e) {
        return false;
      }
    };

    return ensureWithCode(url == null || s.getAsBoolean(), field, code, values);
  }

  /**
   * Validate that the check is true.
   *
   * @param check  The boolean result.
   * @param field  The field.
   * @param code   The code.
   * @param values The optional value parameters.
   * @return This validator.
   */
  public Validator validWithCode(boolean check, String field, String code, Object... values) {
    return ensureWithCode(check, field, code, values);
  }

  /**
   * Runs the block and returns this, so side work can sit inside a chain of checks.
   */
  public Validator validate(Runnable runnable) {
    runnable.run();
    return this;
  }

  public Validator validate(Consumer<Validator> consumer) {
    consumer.accept(this);
    return this;
  }

  /**
   * Adds all the error objects to this validator's errors object.
   *
   * @param errors Other errors.
   * @return This.
   */
  public Validator withErrors(Errors errors) {
    // Merges the other errors into this validator's own object. lastCheckHadError is unaffected.
    this.errors.add(errors);
    return this;
  }
}
