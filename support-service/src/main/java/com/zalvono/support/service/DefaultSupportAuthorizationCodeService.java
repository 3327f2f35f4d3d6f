package com.zalvono.support.service;

import com.zalvono.support.domain.ExpiringIdentify;

import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Codes live only in this in-memory map and are lost on restart.
 */
public class DefaultSupportAuthorizationCodeService implements SupportAuthorizationCodeService {
  private final Map<String, ExpiringIdentify> authorizationCodes = Collections.synchronizedMap(new HashMap<>());

  @Override
  public String exchangeAuthorizationCode(String authorizationCode) {
    // The code is removed by the lookup itself, before the expiry check, so each code can be
    // exchanged at most once, even by concurrent requests, and an expired entry is dropped on its
    // first lookup.
    ExpiringIdentify identity = authorizationCodes.remove(authorizationCode);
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
    // Codes expire five minutes after issue, with times kept in UTC.
    authorizationCodes.put(authorizationCode, new ExpiringIdentify(now, now.plusMinutes(5), identity));
    return authorizationCode;
  }

  private String randomString() {
    SecureRandom random = new SecureRandom();
    byte[] buf = new byte[32];
    random.nextBytes(buf);
    // 32 random bytes encode to 43 URL-safe characters without padding, so the code fits in a
    // query string.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
  }
}
