/*
 * Checks the code service. A generated code is 86 characters long, exchanges once for its
 * identity, and then yields null, as a null code does. The concurrent test races two threads on
 * one code a thousand times and requires exactly one success in each round.
 */
package com.zalvono.support.service;

import java.util.concurrent.atomic.AtomicInteger;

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
    assertNull(service.exchangeAuthorizationCode(null));
  }

  @Test
  public void concurrentExchangesOfOneCode() throws Exception {
    SupportAuthorizationCodeService service = new DefaultSupportAuthorizationCodeService();
    for (int i = 0; i < 1000; i++) {
      String code = service.generateAuthorizationCode("user@example.com");
      // ready works as a two-party barrier: each side increments it, then spins until both have
      // arrived.
      AtomicInteger ready = new AtomicInteger();
      AtomicInteger exchanged = new AtomicInteger();
      Runnable exchange = () -> {
        ready.incrementAndGet();
        while (ready.get() < 2) {
          Thread.onSpinWait();
        }
        if (service.exchangeAuthorizationCode(code) != null) {
          exchanged.incrementAndGet();
        }
      };
      Thread other = new Thread(exchange);
      other.start();
      // The test thread runs the same task itself and so becomes the second party.
      exchange.run();
      // Waits for the other exchange to finish before the count is checked.
      other.join();
      assertEquals(1, exchanged.get());
    }
  }
}
