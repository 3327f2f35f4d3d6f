package com.zalvono.validator;

import java.util.regex.Pattern;

/**
 * Checks email addresses with the pattern that the other Validator (validator-fluent) holds.
 */
public class EmailValidator {
  private static final String ATOM = "[a-z0-9!#$%&'*+/=?^_`{|}~-]";

  private static final Pattern pattern = Pattern.compile("^" + ATOM + "+(\\." + ATOM + "+)*@"
      + "(" + ATOM + "+(\\." + ATOM + "+)*"
      + "|"
      + "\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\]"
      + ")$", Pattern.CASE_INSENSITIVE);

  public static boolean isValid(String email) {
    return email != null && pattern.matcher(email).matches();
  }
}
