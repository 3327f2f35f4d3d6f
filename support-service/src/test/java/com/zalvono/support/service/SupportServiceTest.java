/*
 * Tests the support services through a Guice injector built from SupportModule plus a mock
 * configuration that each test edits. GreenMail's SMTP extension receives the sent mail, and a
 * temporary directory holds the latest-version file, which is read through a file: URI.
 * Authorization codes are tested for one-time use, for unknown, null and expired keys, and for a
 * race between two threads.
 */
package com.zalvono.support.service;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zalvono.configuration.BaseMockZalvonoConfiguration;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.support.domain.ExpiringIdentify;
import com.zalvono.support.service.guice.SupportModule;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SupportServiceTest {
  @RegisterExtension
  static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

  /**
   * The empty braces create an anonymous subclass; tests write its properties directly to steer
   * the services.
   */
  private final BaseMockZalvonoConfiguration configuration = new BaseMockZalvonoConfiguration("zalvono_test", Path.of(".")) {};

  /**
   * JUnit creates a new test instance per method by default, so each test gets its own
   * configuration and injector.
   */
  private final Injector injector = Guice.createInjector(new SupportModule(), new AbstractModule() {
    @Override
    protected void configure() {
      bind(ZalvonoConfiguration.class).toInstance(configuration);
    }
  });

  @TempDir
  Path directory;

  @Test
  @SuppressWarnings("unchecked")
  public void authorizationCodes() throws Exception {
    SupportAuthorizationCodeService service = injector.getInstance(SupportAuthorizationCodeService.class);
    String code = service.generateAuthorizationCode("user@example.com");
    // Base64 without padding turns 32 bytes into ceil(32 × 4 / 3) = 43 characters.
    assertEquals(43, code.length());
    // The code is exchanged through a second getInstance call. This passes only if SupportModule
    // hands out one shared instance, because codes live in that instance's map.
    assertEquals("user@example.com", injector.getInstance(SupportAuthorizationCodeService.class).exchangeAuthorizationCode(code));
    // The first exchange removed the code, so a second one finds nothing.
    assertNull(service.exchangeAuthorizationCode(code));
    assertNull(service.exchangeAuthorizationCode("unknown"));
    // A null key reaches HashMap.remove, which allows null and returns null.
    assertNull(service.exchangeAuthorizationCode(null));

    // generateAuthorizationCode always sets expiry five minutes from now, so an expired entry must
    // be put into the private map by reflection.
    Field field = DefaultSupportAuthorizationCodeService.class.getDeclaredField("authorizationCodes");
    field.setAccessible(true);
    // Issued six minutes ago with a five-minute life, so it expired a minute ago.
    ZonedDateTime past = ZonedDateTime.now().minusMinutes(6);
    ((Map<String, ExpiringIdentify>) field.get(service)).put("expired", new ExpiringIdentify(past, past.plusMinutes(5), "user@example.com"));
    assertNull(service.exchangeAuthorizationCode("expired"));
  }

  @Test
  public void concurrentExchangesOfOneCode() throws Exception {
    SupportAuthorizationCodeService service = injector.getInstance(SupportAuthorizationCodeService.class);
    // Many rounds make it likely that the two exchanges really overlap in at least some of them.
    for (int i = 0; i < 1000; i++) {
      String code = service.generateAuthorizationCode("user@example.com");
      AtomicInteger ready = new AtomicInteger();
      AtomicInteger exchanged = new AtomicInteger();
      Runnable exchange = () -> {
        // Each thread counts itself ready and spins until both are, so the two exchanges start at
        // nearly the same moment.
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
      exchange.run();
      other.join();
      // Exactly one of the two concurrent exchanges may return the identity.
      assertEquals(1, exchanged.get());
    }
  }

  @Test
  public void productVersion() throws Exception {
    // These expectations rely on the bundled version being 1.0.0, as the last assertion checks.
    assertTrue(latest("1.0.1").updateAvailable);
    assertFalse(latest("1.0.0").updateAvailable);
    assertFalse(latest("0.9.9").updateAvailable);
    // A pre-release of the same version orders below the release, so it is no update.
    assertFalse(latest("1.0.0-RC.1").updateAvailable);
    assertEquals("1.0.0", latest("1.0.0-RC.1").currentVersion);
  }

  @Test
  public void sendEmail() throws Exception {
    // Points Jakarta Mail at the GreenMail server on its test port.
    configuration.properties.setProperty("mail.smtp.host", "127.0.0.1");
    configuration.properties.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
    injector.getInstance(SupportService.class).sendEmail("user@example.com", "backend", "main", "Back end", "support@example.com", "Help", "It broke.");

    MimeMessage message = greenMail.getReceivedMessages()[0];
    assertEquals("Help", message.getSubject());
    assertEquals("support@example.com", message.getFrom()[0].toString());
    assertEquals("user@example.com", message.getAllRecipients()[0].toString());
    // A text/plain message's content is a String.
    String body = message.getContent().toString();
    assertTrue(body.startsWith("It broke.") && body.contains("Product: Back end") && body.contains("Repository: backend") && body.contains("Branch: main"), body);
  }

  private com.zalvono.support.domain.ProductVersion latest(String version) throws Exception {
    // The trailing newline checks that the service trims what it reads.
    Path file = Files.writeString(directory.resolve("latest.txt"), version + "\n");
    configuration.properties.setProperty("support.latest-version-url", file.toUri().toString());
    return injector.getInstance(SupportService.class).getProductVersion();
  }
}
