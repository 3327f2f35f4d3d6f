package com.zalvono.support.service;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

public class DefaultSupportAuthorizationCodeServiceTest {
  @Test
  public void codeExchangesOnce() {
    SupportAuthorizationCodeService service = new DefaultSupportAuthorizationCodeService();
    String code = service.generateAuthorizationCode("user@example.com");
    assertEquals(86, code.length());
    assertEquals("user@example.com", service.exchangeAuthorizationCode(code));
    assertNull(service.exchangeAuthorizationCode(code));
  }
}
