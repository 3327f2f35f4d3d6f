package com.zalvono.validator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Checks the text form of IP addresses. Host names are never looked up.
 */
public class IPValidator {
  private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

  private static final Pattern IPv4 = Pattern.compile("^" + OCTET + "(\\." + OCTET + "){3}$");

  private static final Pattern IPv6Characters = Pattern.compile("^[0-9a-fA-F:][0-9a-fA-F:.]*$");

  /**
   * @return The type of the address, or null when it is neither.
   */
  public static IPAddressType getType(String address) {
    if (isValidIPv4(address)) {
      return IPAddressType.IPv4;
    }

    return isValidIPv6(address) ? IPAddressType.IPv6 : null;
  }

  public static boolean isValidIPv4(String address) {
    return IPv4.matcher(address).matches();
  }

  public static boolean isValidIPv6(String address) {
    if (!address.contains(":") || !IPv6Characters.matcher(address).matches()) {
      return false;
    }

    try {
      // Text that starts like a number and holds a colon is parsed as an IPv6 literal, never looked up.
      InetAddress.getByName(address);
      return true;
    } catch (UnknownHostException e) {
      return false;
    }
  }
}
