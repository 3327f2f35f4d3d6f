/*
 * Issues random single-use codes that each stand for an identity for five minutes, kept in one
 * synchronized in-memory map that both methods share. generateAuthorizationCode stores the
 * identity under a fresh code. exchangeAuthorizationCode removes the entry before checking expiry,
 * so an expired code is still consumed.
 */
package com.zalvono.support.service;

import com.zalvono.support.domain.ExpiringIdentify;

import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultSupportAuthorizationCodeService implements SupportAuthorizationCodeService {

  /**
   * Entries leave the map only through exchange, so a code that is never exchanged stays here.
   */
  private final Map<String, ExpiringIdentify> authorizationCodes = Collections.synchronizedMap(new HashMap<>());

  @Override
  public String exchangeAuthorizationCode(String authorizationCode) {
    // never exchange a code twice
    ExpiringIdentify identity = authorizationCodes.remove(authorizationCode);

    // Unknown, already exchanged and null codes all end here.
    if (identity == null) {
      return null;
    }

    if (identity.isExpired()) {
      return null;
    }

    return identity.identity;
  }

  @Override
  public String generateAuthorizationCode(String identity) {
    String authorizationCode = randomString();
    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
    authorizationCodes.put(authorizationCode, new ExpiringIdentify(now, now.plusMinutes(5), identity));

    return authorizationCode;
  }

  private String randomString() {
    SecureRandom random = new SecureRandom();
    byte[] buf = new byte[64];
    random.nextBytes(buf);

    // 64 random bytes are 512 bits, which gives 86 unpadded URL-safe Base64 characters at 6 bits
    // each.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
  }
}
