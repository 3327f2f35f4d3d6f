package com.zalvono.support.service;

/**
 * Short-lived codes that stand for an identity.
 */
public interface SupportAuthorizationCodeService {
  /**
   * @return The identity of the code, or null when the code is unknown, used or expired.
   */
  String exchangeAuthorizationCode(String authorizationCode);

  String generateAuthorizationCode(String identity);
}
