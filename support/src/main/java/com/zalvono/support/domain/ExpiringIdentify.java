/*
 * Holds an identity string with the UTC times it was issued and expires, and tells whether the
 * current UTC time has reached the expiry.
 */
package com.zalvono.support.domain;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * An identity that holds until it expires.
 */
public class ExpiringIdentify {
  public final ZonedDateTime expires;

  public final String identity;

  public final ZonedDateTime issued;

  public ExpiringIdentify(ZonedDateTime issued, ZonedDateTime expires, String identity) {
    this.issued = issued;
    this.expires = expires;
    this.identity = identity;
  }

  public boolean isExpired() {
    // A code counts as expired at the exact expiry instant, because not-before means now >=
    // expires.
    return !ZonedDateTime.now(ZoneOffset.UTC).isBefore(expires);
  }
}
