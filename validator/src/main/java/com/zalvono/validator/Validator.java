package com.zalvono.validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalvono.error.Errors;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Utility class for validating user input and providing validation errors to the user.
 */
public class Validator {

  /**
   * Default constructor.
   */
  public Validator() {
    this(null);
  }

  /**
   * Create a new Validator.
   *
   * @param mapper The mapper used for all of the scenarios where objects are serialized to JSON.
   */
  public Validator(ObjectMapper mapper) {
    this.objectMapper = mapper;
  }

  /**
   * Use barkeep to serve up the last held object.
   *
   * @param <T>  The return type.
   * @param type The return type class.
   * @return The last held Object.
   */
  public <T> T barkeep(Class<T> type) {
    return type.cast(beer);
  }

  /**
   * Use barkeep to serve up the last held object.
   *
   * @return The last held Object.
   */
  @SuppressWarnings("unused")
  public Object barkeep() {
    return beer;
  }

  /**
   * Check that the string value is null, 0 length or blank characters.
   *
   * @param value     The string value being validated or null.
   * @param fieldName The field name for the error.
   * @param args      The field error arguments, which are optional.
   */
  public Validator blank(String value, String fieldName, Object... args) {
    return blankWithCode(value, fieldName, "[notBlank]" + fieldName, args);
  }

  /**
   * Check that the string value is null, or 0 length or blank characters when trimmed.
   *
   * @param fieldName The field name for the error.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   */
  public Validator blankWithCode(String value, String fieldName, String code, Object... args) {
    return ensureWithCode(value == null || value.trim().length() == 0, fieldName, code, args);
  }

  /**
   * Returns the errors.
   *
   * @return the errors
   */
  public Errors done() {
    return errors;
  }

  /**
   * This provides access to the errors and then returns the size of those errors.
   *
   * @param consumer The errors provided to the consumer;
   * @return The errors.size().
   */
  public int done(Consumer<Errors> consumer) {
    consumer.accept(errors);
    return errors.size();
  }

  /**
   * Check that the email address is a valid email address.
   *
   * @param email     The String email address.
   * @param fieldName The field name for the error.
   * @param args      The field error arguments, which are optional.
   */
  @SuppressWarnings("unused")
  public Validator email(String email, String fieldName, Object... args) {
    return emailWithCode(email, fieldName, "[notEmail]" + fieldName, args);
  }

  /**
   * Check that the email address is a valid email address.
   *
   * @param email     The String email address.
   * @param fieldName The field name for the error.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   */
  public Validator emailWithCode(String email, String fieldName, String code, Object... args) {
    boolean ensure = EmailValidator.isValid(email);
    return ensureWithCode(ensure, fieldName, code, args);
  }

  /**
   * Check that the Collection is null or empty.
   *
   * @param collection The collection.
   * @param fieldName  The field name for the error.
   * @param args       The field error arguments, which are optional.
   * @return This.
   */
  @SuppressWarnings("unused")
  public Validator empty(Collection<?> collection, String fieldName, Object... args) {
    return emptyWithCode(collection, fieldName, "[notEmpty]" + fieldName, args);
  }

  /**
   * Check a Collection is empty and add a field error with the given field name
   *
   * @param collection The collection to be validated.
   * @param fieldName  The field name for the error.
   * @param code       The internationalization error code.
   * @param transform  The transform function to get the arguments for the error message.
   * @param <T>        The type of the object in the Collection.
   * @return This.
   */
  public <T> Validator empty(Collection<T> collection, String fieldName, String code, Function<Collection<T>, String> transform) {
    return emptyWithCode(collection, fieldName, code, transform);
  }

  /**
   * Check that the Collection is null or empty.
   *
   * @param collection The collection.
   * @param fieldName  The field name for the error.
   * @param code       The internationalization error code.
   * @param args       The field error arguments, which are optional.
   * @return This.
   */
  public Validator emptyWithCode(Collection<?> collection, String fieldName, String code, Object... args) {
    return ensureWithCode(collection == null || collection.isEmpty(), fieldName, code, args);
  }

  /**
   * Check a Collection is empty and add a field error with the given field name
   *
   * @param collection The collection to be validated.
   * @param fieldName  The field name for the error.
   * @param code       The internationalization error code.
   * @param transform  The transform function to get the arguments for the error message.
   * @param <T>        The type of the object in the Collection.
   * @return This.
   */
  public <T> Validator emptyWithCode(Collection<T> collection, String fieldName, String code, Function<Collection<T>, String> transform) {
    boolean empty = collection == null || collection.isEmpty();
    // Skip the transform when there is no error to report.
    if (empty) {
      return ensureWithCode(empty, fieldName, code);
    }

    return ensureWithCode(empty, fieldName, code, transform.apply(collection));
  }

  /**
   * Check that the expression is true.
   *
   * @param expression True if valid, false otherwise.
   * @param fieldName  The field name for the error.
   * @param messageKey The message key prefix; the field name is appended to it to form the error code.
   * @param args       The field error arguments, which are optional.
   */
  @SuppressWarnings("unused")
  public Validator ensure(boolean expression, String fieldName, String messageKey, Object... args) {
    return ensureWithCode(expression, fieldName, messageKey + fieldName, args);
  }

  /**
   * Check that this expression is truthy. This does not create a non-field error automatically if the expression is falsy.
   *
   * @param expression The expression should always be truthy.
   * @param fieldName  The field name.
   * @param code       The correct message code to yield an understandable error message.
   * @param args       The arguments needed for the error message if there is an error.
   * @return This.
   */
  public Validator ensureWithCode(boolean expression, String fieldName, String code, Object... args) {
    if (!expression) {
      lastCheckHadError = true;
      errors.addFieldError(fieldName, code, null, args);
    } else {
      lastCheckHadError = false;
    }

    return this;
  }

  /**
   * Check that this expression is truthy. This does not create a non-field error automatically if the expression is falsy.
   *
   * @param expression The expression should always be truthy.
   * @param fieldName  The field name.
   * @param code       The correct message code to yield an understandable error message.
   * @param data       Custom data payload to be returned along with the error object.
   * @param args       The arguments needed for the error message if there is an error.
   * @return This.
   */
  public Validator ensureWithCodeAndData(boolean expression, String fieldName, String code, Map<String, Object> data, Object... args) {
    if (!expression) {
      lastCheckHadError = true;
      errors.addFieldError(fieldName, code, null, data, args);
    } else {
      lastCheckHadError = false;
    }

    return this;
  }

  /**
   * Check that this expression is truthy. This does not create a non-field error automatically if the expression is falsy.
   *
   * @param expression The expression should always be truthy.
   * @param fieldName  The field name.
   * @param messageKey The message key prefix; the field name is appended to it to form the error code.
   * @param data       Custom data payload to be returned along with the error object.
   * @param args       The arguments needed for the error message if there is an error.
   * @return This.
   */
  public Validator ensureWithData(boolean expression, String fieldName, String messageKey, Map<String, Object> data, Object... args) {
    return ensureWithCodeAndData(expression, fieldName, messageKey + fieldName, data, args);
  }

  /**
   * Performs a forEach over the Iterable providing the runnable a reference to the Validator, the current element and the index.
   *
   * @param iterable The Iterable to iterate on.
   * @param runnable The runnable, that allows you to execute validation logic on the Iterable.
   * @return This.
   */
  public <T> Validator forEach(Iterable<T> iterable, TriConsumer<Validator, T, Integer> runnable) {
    if (iterable == null) {
      return this;
    }

    int index = 0;
    for (T element : iterable) {
      runnable.consume(this, element, index);
      index++;
    }

    return this;
  }

  /**
   * Performs a forEach over the Iterable providing the runnable a reference to the current element and the index.
   *
   * @param iterable The Iterable to iterate on.
   * @param runnable The runnable, that allows you to execute validation logic on the Iterable.
   * @return This.
   */
  public <T> Validator forEach(Iterable<T> iterable, BiConsumer<T, Integer> runnable) {
    if (iterable == null) {
      return this;
    }

    int index = 0;
    for (T element : iterable) {
      runnable.accept(element, index);
      index++;
    }

    return this;
  }

  /**
   * The errors object that is used to build responses. Internally this manages the field and non-field errors for response
   * serialization.
   *
   * @return The errors object for the current validation operation.
   */
  public Errors getErrors() {
    return errors;
  }

  /**
   * Determines if there are any errors for this validation operation.
   *
   * @return True if there are errors, false if there are no errors.
   */
  public boolean hasErrors() {
    return errors.size() != 0;
  }

  /**
   * Hold Beer lets you pass an object through the operations to use inside the pub.
   *
   * @param beer The last held Object.
   */
  public Validator holdMyBeer(Object beer) {
    this.beer = beer;
    return this;
  }

  /**
   * If the last expression is {@code false} execute the {@link Consumer}. This will have no effect if the last expression is not {@code false}.
   *
   * @param expression The last expression to test.
   * @param consumer   The consumer to run if the last expression was {@code false}.
   * @return This validator.
   */
  public Validator ifFalse(BooleanSupplier expression, Consumer<Validator> consumer) {
    if (!expression.getAsBoolean()) {
      consumer.accept(this);
    }

    return this;
  }

  /**
   * If the expression is {@code false} execute the {@link Consumer}. This will have no effect if the last expression is not {@code false}.
   *
   * @param expression The expression in consideration.
   * @param consumer   The consumer to run if the last expression was {@code false}.
   * @return This validator.
   */
  public Validator ifFalse(boolean expression, Consumer<Validator> consumer) {
    if (!expression) {
      consumer.accept(this);
    }

    return this;
  }

  /**
   * If the expression is {@code false} execute the {@link Runnable}. This will have no effect if the expression is not {@code false}.
   *
   * @return This validator.
   */
  public Validator ifFalse(boolean expression, Runnable runnable) {
    if (!expression) {
      runnable.run();
    }

    return this;
  }

  /**
   * If the last check had an error execute the {@link Consumer}. This will have no effect if the last check did not have an error.
   *
   * @param consumer The consumer to run if the last check had an error.
   * @return This validator.
   */
  public Validator ifLastCheckHadError(Consumer<Validator> consumer) {
    if (lastCheckHadError) {
      consumer.accept(this);
    }

    return this;
  }

  /**
   * If the last check had an error execute the {@link Runnable}. This will have no effect if the last check did not have an error.
   *
   * @param runnable The runnable to run if the last check had an error.
   * @return This validator.
   */
  public Validator ifLastCheckHadError(Runnable runnable) {
    if (lastCheckHadError) {
      runnable.run();
    }

    return this;
  }

  /**
   * If the last check had no error execute the {@link Consumer}. This will have no effect if the last check had an error.
   *
   * @param consumer The consumer to run if the last check had no error.
   * @return This validator.
   */
  public Validator ifLastCheckHadNoError(Consumer<Validator> consumer) {
    if (!lastCheckHadError) {
      consumer.accept(this);
    }

    return this;
  }

  /**
   * If the last check had no error execute the {@link Runnable}. This will have no effect if the last check had an error.
   *
   * @param runnable The runnable to run if the last expression had no error.
   * @return This validator.
   */
  public Validator ifLastCheckHadNoError(Runnable runnable) {
    if (!lastCheckHadError) {
      runnable.run();
    }

    return this;
  }

  /**
   * Run the {@link Consumer} only if there are no errors.
   *
   * @param consumer The consumer to run when there are no errors.
   * @return This validator.
   */
  @SuppressWarnings("UnusedReturnValue")
  public Validator ifNoErrors(Consumer<Validator> consumer) {
    if (errors.empty()) {
      consumer.accept(this);
    }

    return this;
  }

  /**
   * Run the {@link Runnable} only if there are no errors.
   *
   * @param runnable The runnable to run when there are no errors.
   * @return This validator.
   */
  @SuppressWarnings("unused")
  public Validator ifNoErrors(Runnable runnable) {
    if (errors.empty()) {
      runnable.run();
    }

    return this;
  }

  /**
   * Run the {@link Consumer} only if there are no errors for the provided field.
   *
   * @param field    The field to test for errors.
   * @param consumer The consumer to run when there are no errors for the provided field.
   * @return This validator.
   */
  public Validator ifNoFieldErrors(String field, Consumer<Validator> consumer) {
    if (errors.fieldErrors.get(field) == null) {
      consumer.accept(this);
    }

    return this;
  }

  /**
   * Run the {@link Runnable} only if there are no errors for the provided field.
   *
   * @param field    The field to test for errors.
   * @param runnable The runnable to run when there are no errors for the field.
   * @return This validator.
   */
  public Validator ifNoFieldErrors(String field, Runnable runnable) {
    if (errors.fieldErrors.get(field) == null) {
      runnable.run();
    }

    return this;
  }

  /**
   * If the last expression is {@code true} execute the {@link Consumer}. This will have no effect if the last expression is not {@code true}.
   *
   * @param expression The last expression to test.
   * @param consumer   The consumer to run if the last expression was {@code true}.
   * @return This validator.
   */
  public Validator ifTrue(BooleanSupplier expression, Consumer<Validator> consumer) {
    if (expression.getAsBoolean()) {
      consumer.accept(this);
    }

    return this;
  }

  /**
   * If the expression is {@code true} execute the {@link Consumer}. This will have no effect if the last expression is not {@code true}.
   *
   * @param expression The expression in consideration.
   * @param consumer   The consumer to run if the last expression was {@code true}.
   * @return This validator.
   */
  public Validator ifTrue(boolean expression, Consumer<Validator> consumer) {
    if (expression) {
      consumer.accept(this);
    }

    return this;
  }

  /**
   * If the expression is {@code true} execute the {@link Runnable}. This will have no effect if the expression is not {@code true}.
   *
   * @param expression The expression in consideration.
   * @param runnable   The runnable to run if the expression was {@code true}.
   * @return This validator.
   */
  public Validator ifTrue(boolean expression, Runnable runnable) {
    if (expression) {
      runnable.run();
    }

    return this;
  }

  /**
   * Check that the IP address is either a valid IPv4 or IPv6 address.
   *
   * @param ipAddress The IP address as a String.
   * @param fieldName The field name for any errors.
   * @param args      The field error arguments, which are optional.
   */
  @SuppressWarnings("unused")
  public Validator ipAddress(String ipAddress, String fieldName, Object... args) {
    return ipAddressWithCode(ipAddress, fieldName, "[invalid]" + fieldName, args);
  }

  /**
   * Check that the IP address is either a valid IPv4 or IPv6 address.
   *
   * @param ipAddress The IP address as a String.
   * @param fieldName The field name for any errors.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   */
  public Validator ipAddressWithCode(String ipAddress, String fieldName, String code, Object... args) {
    boolean ensure = ipAddress != null;
    if (ensure) {
      IPAddressType ipAddressType = IPValidator.getType(ipAddress);
      ensure = ipAddressType == IPAddressType.IPv4 || ipAddressType == IPAddressType.IPv6;
    }

    return ensureWithCode(ensure, fieldName, code, args);
  }

  /**
   * Check that the IP address is a valid IPv4 address.
   *
   * @param ipv4Address The IPv4 address.
   * @param fieldName   The field name for any errors.
   * @param args        The field error arguments, which are optional.
   */
  @SuppressWarnings("unused")
  public Validator ipv4(String ipv4Address, String fieldName, Object... args) {
    return ipv4WithCode(ipv4Address, fieldName, "[notIPv4]" + fieldName, args);
  }

  /**
   * Check that the IP address is a valid IPv4 address.
   *
   * @param ipv4Address The IPv4 address.
   * @param fieldName   The field name for any errors.
   * @param code        The internationalization error code.
   * @param args        The field error arguments, which are optional.
   */
  public Validator ipv4WithCode(String ipv4Address, String fieldName, String code, Object... args) {
    boolean ensure = ipv4Address != null && IPValidator.isValidIPv4(ipv4Address);
    return ensureWithCode(ensure, fieldName, code, args);
  }

  /**
   * Check that the IP address is a valid IPv6 address.
   *
   * @param ipv6Address The IPv6 address.
   * @param fieldName   The field name for any errors.
   * @param args        The field error arguments, which are optional.
   */
  @SuppressWarnings("unused")
  public Validator ipv6(String ipv6Address, String fieldName, Object... args) {
    return ipv6WithCode(ipv6Address, fieldName, "[notIPv6]" + fieldName, args);
  }

  /**
   * Check that the IP address is a valid IPv6 address.
   *
   * @param ipv6Address The IPv6 address.
   * @param fieldName   The field name for any errors.
   * @param code        The internationalization error code.
   * @param args        The field error arguments, which are optional.
   */
  public Validator ipv6WithCode(String ipv6Address, String fieldName, String code, Object... args) {
    boolean ensure = ipv6Address != null && IPValidator.isValidIPv6(ipv6Address);
    return ensureWithCode(ensure, fieldName, code, args);
  }

  /**
   * Check that the String is not longer than max length.
   *
   * @param string    The string value being validated or null.
   * @param maxLength The max length.
   * @param fieldName The field name for the error.
   * @param args      The field error arguments, which are optional.
   */
  public Validator maxLength(String string, int maxLength, String fieldName, Object... args) {
    return maxLengthWithCode(string, maxLength, fieldName, "[tooLong]" + fieldName, args);
  }

  /**
   * Check that the object after being serialized to JSON is not longer than max length. This method will not write the JSON back to the user. It
   * requires the use of the ObjectMapper as provided via the constructor and will serialize your object into a String JSON representation.
   *
   * @param object    The object to be serialized to JSON and then validated.
   * @param maxLength The max length.
   * @param fieldName The field name for the error.
   * @param args      The field error arguments, which are optional.
   */
  public Validator maxLengthJSON(Object object, int maxLength, String fieldName, Object... args) {
    return maxLengthJSONWithCode(object, maxLength, fieldName, "[tooLong]" + fieldName, args);
  }

  /**
   * Check that the object after being serialized to JSON is not longer than max length. This method will not write the JSON back to the user. It
   * requires the use of the ObjectMapper as provided via the constructor and will serialize your object into a String JSON representation.
   *
   * @param object    The object to be serialized to JSON and then validated.
   * @param maxLength The max length.
   * @param fieldName The field name for the error.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   */
  public Validator maxLengthJSONWithCode(Object object, int maxLength, String fieldName, String code, Object... args) {
    if (objectMapper == null) {
      throw new UnsupportedOperationException("Unsupported without an objectMapper. Provide the objectMapper on the constructor.");
    }

    try {
      return maxLengthWithCode(objectMapper.writeValueAsString(object), maxLength, fieldName, code, args);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Check that the String is not longer than max length.
   *
   * @param string    The string value being validated or null.
   * @param maxLength The max length.
   * @param fieldName The field name for the error.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   */
  public Validator maxLengthWithCode(String string, int maxLength, String fieldName, String code, Object... args) {
    return ensureWithCode(string == null || string.length() <= maxLength, fieldName, code, args);
  }

  /**
   * Check that the String is at least min length.
   *
   * @param string    The string value being validated or null.
   * @param minLength The min length.
   * @param fieldName The field name for the error.
   * @param args      The field error arguments, which are optional.
   */
  @SuppressWarnings("unused")
  public Validator minLength(String string, int minLength, String fieldName, Object... args) {
    return minLengthWithCode(string, minLength, fieldName, "[tooShort]" + fieldName, args);
  }

  /**
   * Check that the String is at least min length.
   *
   * @param string    The string value being validated or null.
   * @param minLength The min length.
   * @param fieldName The field name for the error.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   */
  public Validator minLengthWithCode(String string, int minLength, String fieldName, String code, Object... args) {
    return ensureWithCode(string == null || string.length() >= minLength, fieldName, code, args);
  }

  /**
   * Check that the object is missing (null) for this field name.
   *
   * @param object    The object being validated.
   * @param fieldName The field name for the error.
   * @param args      The field error arguments, which are optional.
   */
  public Validator missing(Object object, String fieldName, Object... args) {
    return missingWithCode(object, fieldName, "[notMissing]" + fieldName, args);
  }

  /**
   * Check that the object is missing (null) for this field name.
   *
   * @param object    The object being validated.
   * @param fieldName The field name for the error.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   */
  public Validator missingWithCode(Object object, String fieldName, String code, Object... args) {
    return ensureWithCode(object == null, fieldName, code, args);
  }

  /**
   * Check that the String value is not null, 0 length or blank characters.
   *
   * @param string    The string value being validated or null.
   * @param fieldName The field name for the error.
   * @param args      The field error arguments, which are optional.
   */
  public Validator notBlank(Object string, String fieldName, Object... args) {
    return notBlankWithCode(string, fieldName, "[blank]" + fieldName, args);
  }

  /**
   * Check that the String value is not 0 length or blank characters when trimmed, or null.
   *
   * @param string    The string value being validated or null.
   * @param fieldName The field name for the error.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   */
  public Validator notBlankWithCode(Object string, String fieldName, String code, Object... args) {
    return ensureWithCode(string != null && string.toString().trim().length() > 0, fieldName, code, args);
  }

  /**
   * Check that the String does not contain any of the characters. A null String passes.
   *
   * @param string     The string.
   * @param characters The array of characters that cannot be in the string.
   * @param fieldName  The field name for the error.
   * @param args       The field error arguments, which are optional.
   */
  @SuppressWarnings("unused")
  public Validator notContaining(String string, char[] characters, String fieldName, Object... args) {
    return notContainingWithCode(string, characters, fieldName, "[contains]" + fieldName, args);
  }

  /**
   * Check that the String does not contain any of the characters. A null String passes.
   *
   * @param string     The string.
   * @param characters The array of characters that cannot be in the string.
   * @param fieldName  The field name for the error.
   * @param code       The internationalization error code.
   * @param args       The field error arguments, which are optional.
   */
  public Validator notContainingWithCode(String string, char[] characters, String fieldName, String code, Object... args) {
    BooleanSupplier validator = () -> {
      for (char c : characters) {
        if (string.indexOf(c) != -1) {
          return false;
        }
      }

      return true;
    };

    return ensureWithCode(string == null || validator.getAsBoolean(), fieldName, code, args);
  }

  /**
   * Check that the Object is not a duplicate.
   *
   * @param object    The object to check.
   * @param loader    A function that loads the object and returns it. This will be passed the object parameter.
   * @param fieldName The field of the object to use in the error argument.
   * @param args      The field error arguments, which are optional.
   */
  public <T> Validator notDuplicate(T object, Function<T, T> loader, String fieldName, Object... args) {
    return notDuplicateWithCode(object, loader, fieldName, "[duplicate]" + fieldName, args);
  }

  /**
   * Check that the Object is not a duplicate, ie, it's null when loaded.
   *
   * @param object    The object in question
   * @param fieldName The field name.
   * @param args      The field error arguments, which are optional.
   * @return This.
   */
  public <T> Validator notDuplicate(T object, String fieldName, Object... args) {
    return notDuplicateWithCode(object, fieldName, "[duplicate]" + fieldName, args);
  }

  /**
   * Check that the Object is not a duplicate, ie, it's null when loaded.
   *
   * @param object    The object in question
   * @param fieldName The field name.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   * @return This.
   */
  public <T> Validator notDuplicateWithCode(T object, String fieldName, String code, Object... args) {
    return ensureWithCode(object == null, fieldName, code, args);
  }

  /**
   * Check that the Object is not a duplicate.
   *
   * @param object    The object to check.
   * @param loader    A function that loads the object and returns it. This will be passed the object parameter.
   * @param fieldName The field of the object to use in the error argument.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   */
  public <T> Validator notDuplicateWithCode(T object, Function<T, T> loader, String fieldName, String code, Object... args) {
    return ensureWithCode(loader.apply(object) == null, fieldName, code, args);
  }

  /**
   * Check that the collection is not null and is not empty.
   *
   * @param collection The collection.
   * @param fieldName  The field name for the error.
   * @param args       The field error arguments, which are optional.
   */
  @SuppressWarnings("unused")
  public Validator notEmpty(Collection<?> collection, String fieldName, Object... args) {
    return notEmptyWithCode(collection, fieldName, "[empty]" + fieldName, args);
  }

  /**
   * Check that the collection is not null and is not empty.
   *
   * @param collection The collection.
   * @param fieldName  The field name for the error.
   * @param code       The internationalization error code.
   * @param args       The field error arguments, which are optional.
   */
  public Validator notEmptyWithCode(Collection<?> collection, String fieldName, String code, Object... args) {
    return ensureWithCode(collection != null && collection.size() > 0, fieldName, code, args);
  }

  /**
   * Check that the expression is true, adding an in-use error otherwise.
   *
   * @param check     True if valid, false otherwise.
   * @param fieldName The field name for the error.
   * @param args      The field error arguments, which are optional.
   */
  @SuppressWarnings("unused")
  public Validator notInUse(boolean check, String fieldName, Object... args) {
    return notInUseWithCode(check, fieldName, "[inUse]" + fieldName, args);
  }

  /**
   * Check that the expression is true, adding an error with the given code otherwise.
   *
   * @param check     True if valid, false otherwise.
   * @param fieldName The field name for the error.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   */
  public Validator notInUseWithCode(boolean check, String fieldName, String code, Object... args) {
    return ensureWithCode(check, fieldName, code, args);
  }

  /**
   * Check that the supplied object is not inactive (eg. disabled). A null object passes.
   *
   * @param object         The object to check isActive on.
   * @param activeSupplier the supplier function to check if the object is active.
   * @param fieldName      The field name for the error.
   * @param args           The field error arguments, which are optional.
   */
  public <T> Validator notInactive(T object, Function<T, Boolean> activeSupplier, String fieldName, Object... args) {
    return notInactiveWithCode(object, activeSupplier, fieldName, "[inactive]" + fieldName, args);
  }

  /**
   * Check that the supplied object is not inactive (eg. disabled). A null object passes.
   *
   * @param object         The object to check isActive on.
   * @param activeSupplier the supplier function to check if the object is active.
   * @param fieldName      The field name for the error.
   * @param code           The internationalization error code.
   * @param args           The field error arguments, which are optional.
   */
  public <T> Validator notInactiveWithCode(T object, Function<T, Boolean> activeSupplier, String fieldName, String code, Object... args) {
    return ensureWithCode(object == null || activeSupplier.apply(object), fieldName, code, args);
  }

  /**
   * Check that the object is not missing (exists) for this field name.
   * <p>
   * <em>This is used to ensure that an object exists and thus can be modified or deleted.</em>
   *
   * @param object    The object being validated.
   * @param fieldName The field name for the error.
   * @param args      The field error arguments, which are optional.
   */
  public Validator notMissing(Object object, String fieldName, Object... args) {
    return notMissingWithCode(object, fieldName, "[missing]" + fieldName, args);
  }

  /**
   * Check that the object is not missing (exists) for this field name.
   * <p>
   * <em>This is used to ensure that an object exists and thus can be modified or deleted.</em>
   *
   * @param object    The object being validated.
   * @param fieldName The field name for the error.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   */
  public Validator notMissingWithCode(Object object, String fieldName, String code, Object... args) {
    return ensureWithCode(object != null, fieldName, code, args);
  }

  /**
   * Check that the expression is true.
   *
   * @param expression True if valid, false otherwise.
   * @param fieldName  The field name for the error.
   * @param args       The field error arguments, which are optional.
   */
  @SuppressWarnings("unused")
  public Validator valid(boolean expression, String fieldName, Object... args) {
    return ensureWithCode(expression, fieldName, "[invalid]" + fieldName, args);
  }

  /**
   * Check that this is an absolute HTTP URL. A null URI passes.
   * <p>
   * <em>An absolute URL will have the scheme http://, https://, or similar and will return false for relative URLs (/paths) and URN. However,
   * this will not check that the URI resource actually resolves, you must do that outside of this method.</em>
   *
   * @param uri       The uri to validate as an Absolute URL.
   * @param fieldName The field name.
   * @param args      The message key arguments for the error message if there is an error.
   * @return This.
   */
  public Validator validAbsoluteHttpURL(URI uri, String fieldName, Object... args) {
    return validAbsoluteHttpURLWithCode(uri, fieldName, "[invalidURL]" + fieldName, args);
  }

  /**
   * Check that this is an absolute HTTP URL.
   * <p>
   * <em>An absolute URL will have the scheme http://, https://, or similar and will return false for relative URLs (/paths) and URN. However,
   * this will not check that the URI resource actually resolves, you must do that outside of this method.</em>
   *
   * @param url       The url to validate as an Absolute URL.
   * @param fieldName The field name.
   * @param args      The message key arguments for the error message if there is an error.
   * @return This.
   */
  public Validator validAbsoluteHttpURL(URL url, String fieldName, Object... args) {
    return validAbsoluteHttpURLWithCode(url, fieldName, "[invalidURL]" + fieldName, args);
  }

  /**
   * Check that this is an absolute HTTP URL. A null URI passes.
   * <p>
   * <em>An absolute URL will have the scheme http://, https://, or similar and will return false for relative URLs (/paths) and URN. However,
   * this will not check that the URI resource actually resolves, you must do that outside of this method.</em>
   *
   * @param uri       The uri to validate as an Absolute URL.
   * @param fieldName The field name.
   * @param code      The internationalization code to use for the error message key.
   * @param args      The message key arguments for the error message if there is an error.
   * @return This.
   */
  public Validator validAbsoluteHttpURLWithCode(URI uri, String fieldName, String code, Object... args) {
    BooleanSupplier expression = () -> uri != null && uri.isAbsolute() && uri.getScheme().toLowerCase().startsWith("http");
    return ensureWithCode(uri == null || expression.getAsBoolean(), fieldName, code, args);
  }

  /**
   * Check that this is an absolute HTTP URL. A null URL passes.
   * <p>
   * <em>An absolute URL will have the scheme http://, https://, or similar and will return false for relative URLs (/paths) and URN. However,
   * this will not check that the URI resource actually resolves, you must do that outside of this method.</em>
   *
   * @param url       The url to validate as an Absolute URL.
   * @param fieldName The field name.
   * @param code      The internationalization code to use for the error message key.
   * @param args      The message key arguments for the error message if there is an error.
   * @return This.
   */
  public Validator validAbsoluteHttpURLWithCode(URL url, String fieldName, String code, Object... args) {
    URI uri = null;
    try {
      if (url != null) {
        uri = url.toURI();
      }
    } catch (URISyntaxException e) {
      return ensureWithCode(false, fieldName, code, args);
    }

    return validAbsoluteHttpURLWithCode(uri, fieldName, code, args);
  }

  /**
   * Check that the Object is valid. This will ensure that the object is not null.
   *
   * @param object    The object that you would like to be valid.
   * @param fieldName The field name for the error.
   * @param args      The field error arguments, which are optional.
   */
  public <T> Validator validObject(T object, String fieldName, Object... args) {
    return validObjectWithCode(object, fieldName, "[invalid]" + fieldName, args);
  }

  /**
   * Check that the Object is valid. This will ensure that the object is not null.
   *
   * @param object    The object that you would like to be valid.
   * @param fieldName The field name for the error.
   * @param code      The internationalization error code.
   * @param args      The field error arguments, which are optional.
   */
  public <T> Validator validObjectWithCode(T object, String fieldName, String code, Object... args) {
    return ensureWithCode(object != null, fieldName, code, args);
  }

  /**
   * Check that the String is a valid Java Pattern. If it is invalid, the PatternSyntaxException will be passed to the function for processing and
   * an error is added. If the function supplies a value it is used as the error argument, otherwise the error has no arguments.
   *
   * @param pattern   The regular expression.
   * @param fieldName The field name for the error.
   * @param function  The function that is invoked if it's not a valid regular expression.
   * @return This.
   */
  public Validator validPattern(String pattern, String fieldName, Function<PatternSyntaxException, String> function) {
    Pattern p = null;
    try {
      p = Pattern.compile(pattern);
    } catch (PatternSyntaxException e) {
      String args = function.apply(e);
      if (args != null) {
        return ensureWithCode(false, fieldName, "[invalid]" + fieldName, args);
      }

      return ensureWithCode(false, fieldName, "[invalid]" + fieldName);
    }

    return this;
  }

  /**
   * Check that this URL is valid.
   * <p>
   * <em>This does not check that the URL actually results in a connection. Only that it's valid and well formed</em>
   *
   * @param url       The url to validate.
   * @param fieldName The field name.
   * @param args      The message key arguments for the error message if there is an error.
   * @return This.
   */
  public Validator validURL(String url, String fieldName, Object... args) {
    return validURLWithCode(url, fieldName, "[invalidURL]" + fieldName, args);
  }

  /**
   * Check that this URI represents a valid URL.
   * <p>
   * <em>This does not check that the URL actually results in a connection. Only that it's valid and well formed</em>
   *
   * @param uri       The uri to validate the URL for.
   * @param fieldName The field name.
   * @param args      The message key arguments for the error message if there is an error.
   * @return This.
   */
  public Validator validURL(URI uri, String fieldName, Object... args) {
    return validURLWithCode(uri, fieldName, "[invalidURL]" + fieldName, args);
  }

  /**
   * Check that this URI represents a valid URL.
   * <p>
   * <em>This does not check that the URL actually results in a connection. Only that it's valid and well formed</em>
   *
   * @param uri       The uri to validate the URL for.
   * @param fieldName The field name.
   * @param code      The internationalization error code.
   * @param args      The message key arguments for the error message if there is an error.
   * @return This.
   */
  public Validator validURLWithCode(URI uri, String fieldName, String code, Object... args) {
    BooleanSupplier expression = () -> {
      try {
        uri.toURL();
        return true;
      } catch (IllegalArgumentException | MalformedURLException e) {
        return false;
      }
    };

    return ensureWithCode(uri == null || expression.getAsBoolean(), fieldName, code, args);
  }

  /**
   * Check that this URL is valid.
   * <p>
   * <em>This does not check that the URL actually results in a connection. Only that it's valid and well formed</em>
   *
   * @param url       The url to validate.
   * @param fieldName The field name.
   * @param code      The internationalization error code.
   * @param args      The message key arguments for the error message if there is an error.
   * @return This.
   */
  public Validator validURLWithCode(String url, String fieldName, String code, Object... args) {
    BooleanSupplier expression = () -> {
      try {
        new URL(url);
        return true;
      } catch (IllegalArgumentException | MalformedURLException e) {
        return false;
      }
    };

    return ensureWithCode(url == null || expression.getAsBoolean(), fieldName, code, args);
  }

  /**
   * Check that the expression is true.
   *
   * @param expression True if valid, false otherwise.
   * @param fieldName  The field name for the error.
   * @param code       The internationalization error code.
   * @param args       The field error arguments, which are optional.
   */
  public Validator validWithCode(boolean expression, String fieldName, String code, Object... args) {
    return ensureWithCode(expression, fieldName, code, args);
  }

  /**
   * Executes the runnable.
   *
   * @param runnable The runnable that allows you to execute validation logic.
   * @return This.
   */
  public Validator validate(Runnable runnable) {
    runnable.run();
    return this;
  }

  /**
   * Performs the logic of a validator using the {@link Consumer} which allows you to pass a Lambda to perform additional validation. The Validator
   * instance is passed into the method.
   *
   * @param consumer The consumer that allows you to execute validation logic.
   * @return This validator.
   */
  public Validator validate(Consumer<Validator> consumer) {
    consumer.accept(this);
    return this;
  }

  /**
   * Add any errors from a similar Errors object to this Validator for internal processing consistency.
   *
   * @param errors The errors.
   * @return This.
   */
  public Validator withErrors(Errors errors) {
    if (errors != null) {
      this.errors.add(errors);
    }

    return this;
  }

  /**
   * Improve readability by providing a range pattern for a field.
   *
   * @param field   The field.
   * @param greater The value must be greater than this (exclusive).
   * @param less    The value must be less than this (exclusive).
   * @param name    The field name for the error.
   * @param args    The field error arguments, which are optional.
   * @return This.
   */
  public Validator withinRangeExclusive(double field, double greater, double less, String name, Object... args) {
    return withinRangeExclusiveWithCode(field, greater, less, name, "[invalidRange]" + name, args);
  }

  /**
   * Improve readability by providing a range pattern for a field.
   *
   * @param field   The field.
   * @param greater The value must be greater than this (exclusive).
   * @param less    The value must be less than this (exclusive).
   * @param name    The field name for the error.
   * @param code    The internationalization error code.
   * @param args    The field error arguments, which are optional.
   * @return This.
   */
  public Validator withinRangeExclusiveWithCode(double field, double greater, double less, String name, String code, Object... args) {
    return ensureWithCode(field > greater && field < less, name, code, args);
  }

  /**
   * Runs the {@link Consumer} against a new, separate Validator. Any errors it collects are added to this Validator, and the last check is marked
   * as having an error if there were any.
   *
   * @param consumer The consumer that allows you to execute validation logic.
   * @return This validator.
   */
  public Validator check(Consumer<Validator> consumer) {
    lastCheckHadError = false;
    Validator that = new Validator(objectMapper);
    consumer.accept(that);
    if (that.hasErrors()) {
      lastCheckHadError = true;
      errors.add(that.errors);
    }

    return this;
  }

  // The ObjectMapper if serialized objects is necessary.
  private final ObjectMapper objectMapper;

  // The Error Instance that manages the underlying Errors tracking
  private final Errors errors = new Errors();

  // Holds an object passed between validation steps.
  private Object beer;

  private boolean lastCheckHadError = false;
}
