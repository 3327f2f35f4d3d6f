/*
 * Builds a ProductVersion from two texts, the version bundled as a class path resource and the
 * latest release read from a configured URL, each trimmed. sendEmail builds a fresh Jakarta Mail
 * session on every call from the configuration's current mail.* properties and sends one
 * plain-text message. Neither method keeps state between calls beyond the injected configuration,
 * and both turn checked failures into unchecked exceptions.
 */
package com.zalvono.support.service;

import com.google.inject.Inject;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.support.domain.ProductVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Compares the running build's version with the latest release, and sends support email through the
 * mail.* settings of the configuration.
 */
public class DefaultSupportService implements SupportService {
  private final ZalvonoConfiguration configuration;

  @Inject
  public DefaultSupportService(ZalvonoConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * The latest version is the plain text at the URL of the support.latest-version-url setting.
   */
  @Override
  public ProductVersion getProductVersion() {
    // Both streams are closed by try-with-resources, even if reading one of them fails. The
    // setting may hold any URL that java.net.URL can open, such as a file: URI.
    try (InputStream current = DefaultSupportService.class.getResourceAsStream("/com/zalvono/support/version.txt");
         InputStream latest = new URL(configuration.getStringProperty("support.latest-version-url", false, new StringBuilder())).openStream()) {
      // Trimming drops surrounding whitespace, such as the trailing newline of a file holding
      // "1.0.1\n", which would otherwise be part of the version text.
      return new ProductVersion(new String(current.readAllBytes(), StandardCharsets.UTF_8).trim(), new String(latest.readAllBytes(), StandardCharsets.UTF_8).trim());
    } catch (IOException e) {
      // The IOException is rethrown unchecked, so callers need no throws clause.
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void sendEmail(String userEmail, String repo, String branch, String product, String from, String subject, String body) {
    Properties properties = new Properties();
    // Only keys starting with "mail." are copied, the property names Jakarta Mail reads, such as
    // mail.smtp.host and mail.smtp.port. Copying on every call means a setting changed after
    // injection still takes effect on the next send.
    configuration.properties().forEach((key, value) -> {
      if (key.toString().startsWith("mail.")) {
        properties.put(key, value);
      }
    });

    try {
      MimeMessage message = new MimeMessage(Session.getInstance(properties));
      message.setFrom(new InternetAddress(from));
      // InternetAddress.parse accepts a comma-separated list, so userEmail may name several
      // recipients. Bad syntax raises AddressException, a MessagingException, which is wrapped
      // below.
      message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(userEmail));
      message.setSubject(subject, "UTF-8");
      // The details follow the user's text after a blank line. For example, "It broke." with
      // product "Back end", repository "backend" and branch "main" becomes "It broke.\n\nProduct:
      // Back end\nRepository: backend\nBranch: main\n".
      message.setText(body + "\n\nProduct: " + product + "\nRepository: " + repo + "\nBranch: " + branch + "\n", "UTF-8");
      // Connects with the session's properties; failing to connect or send surfaces as a
      // MessagingException.
      Transport.send(message);
    } catch (MessagingException e) {
      throw new IllegalStateException("Unable to send the email to [" + userEmail + "]", e);
    }
  }
}
