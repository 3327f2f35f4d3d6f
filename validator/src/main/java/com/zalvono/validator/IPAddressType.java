/*
 * Names the two address families that IPValidator.getType can return.
 */
package com.zalvono.validator;

public enum IPAddressType {
  IPv4,
  IPv6
}
