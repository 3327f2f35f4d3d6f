/*
 * Provides typed readers over one shared Properties object that subclasses fill. The readers treat
 * a missing or empty value as absent. Most of them report bad or missing values by appending an
 * indented "  - " line to the caller's errors builder instead of throwing. Several still return a
 * value after recording an error, so callers must check the builder. The fixed accessors pass a
 * throwaway builder, which discards any error.
 */
package com.zalvono.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalvono.domain.Server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseZalvonoConfiguration implements ZalvonoConfiguration {
  /**
   * The field is final, so the object is never replaced: loaders clear and refill it, and anyone
   * holding it sees later reloads.
   */
  public final Properties properties = new Properties();

  @Override
  public String databaseRootPassword() {
    return getStringProperty("database.root.password", false, new StringBuilder());
  }

  @Override
  public String databaseRootUsername() {
    return getStringProperty("database.root.username", false, new StringBuilder());
  }

  /**
   * Only exact lowercase true or false are accepted. Any other value records an error but still
   * returns Boolean.parseBoolean, which ignores case: "yes" yields false and "TRUE" yields true,
   * both with an error.
   */
  @Override
  public boolean getBooleanProperty(String name, boolean defaultValue, StringBuilder errors) {
    String value = properties.getProperty(name);
    if (StringUtils.isEmpty(value)) {
      return defaultValue;
    }

    if (!value.equals("true") && !value.equals("false")) {
      errors.append("  - The configuration property [")
            .append(name)
            .append("] of [")
            .append(value)
            .append("] is not valid. It must be either [true] or [false].\n");
    }

    return Boolean.parseBoolean(value);
  }

  @Override
  public Key getCertificateProperty(String name, boolean required, StringBuilder errors) {
    String fileName = getStringProperty(name, false, errors);
    if (StringUtils.isNotEmpty(fileName)) {
      Path file = Paths.get(fileName);
      if (!Files.isRegularFile(file)) {
        errors.append("  - The certificate setting [")
              .append(name)
              .append("] does not reference a valid file\n");
      } else {
        try {
          byte[] key = Files.readAllBytes(file);
          CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
          Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(key));
          return certificate.getPublicKey();
        } catch (IOException e) {
          errors.append("  - Unable to load certificate file due to an IO error. Please contact Acme support for assistance\n");
        } catch (CertificateException e) {
          errors.append("  - Unable to load certificate file because the X.509 encoding is not available on this server. Please contact Acme support for assistance\n");
        }
      }
    } else if (required) {
      errors.append("  - The certificate setting [")
            .append(name)
            .append("] is required\n");
    }

    return null;
  }

  @Override
  public Class<?> getClassProperty(String name, String defaultValue, boolean required, StringBuilder errors) {
    String className = getStringProperty(name, false, errors);
    if (StringUtils.isEmpty(className) && !required) {
      className = defaultValue;
    } else if (StringUtils.isEmpty(className) && required) {
      errors.append("  - The class setting [").append(name).append("] is required\n");
      return null;
    }

    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      errors.append("  - The class setting [")
            .append(name)
            .append("] with a value of [")
            .append(className)
            .append("] is not valid because that class does not exist in the classpath\n");
      return null;
    }
  }

  @Override
  public <T extends Enum<T>> T getEnumProperty(String name, T[] values, T defaultValue, StringBuilder errors) {
    T t = null;
    String str = getStringProperty(name, false, errors);
    if (str != null) {
      for (T value : values) {
        if (value.name().equals(str)) {
          t = value;
          break;
        }
      }

      if (t == null) {
        errors.append("  - Invalid value [").append(str).append("] for the [").append(name)
              .append("] configuration property.\n");
      }

      return t;
    }

    return defaultValue;
  }

  @Override
  public int getIntProperty(String name, int defaultValue, StringBuilder errors) {
    String value = properties.getProperty(name);
    if (StringUtils.isEmpty(value)) {
      return defaultValue;
    }

    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      errors.append("  - The configuration property [")
            .append(name)
            .append("] of [")
            .append(value)
            .append("] is not valid. It must be an integer value such as [")
            .append(defaultValue)
            .append("].\n");
    }

    return -1;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getJSONProperty(String name, T defaultValue, boolean required, StringBuilder errors) {
    String str = properties.getProperty(name);
    if (StringUtils.isNotBlank(str)) {
      try {
        return (T) new ObjectMapper().readValue(str, Map.class);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    if (required) {
      errors.append("  - The JSON property [")
            .append(name)
            .append("] is required\n");
    }
    return defaultValue;
  }

  @Override
  public Path getPathProperty(String name) {
    // Unlike getStringProperty with an errors builder, this does not trim the value before it
    // becomes a Path.
    String value = properties.getProperty(name);
    if (StringUtils.isEmpty(value)) {
      return null;
    } else {
      return Paths.get(value);
    }
  }

  @Override
  public Server getServerProperty(String name, boolean required, StringBuilder errors) {
    String urlProperty = getStringProperty(name, false, errors);
    Server server = null;
    if (StringUtils.isNotEmpty(urlProperty)) {
      try {
        server = new Server(new URL(urlProperty));
      } catch (MalformedURLException e) {
        errors.append("  - The URL setting [")
              .append(name)
              .append("] contains an invalid URL [")
              .append(urlProperty)
              .append("]\n");
      }
    } else if (required) {
      errors.append("  - The URL setting [")
            .append(name)
            .append("] is required.\n");
    }

    return server;
  }

  @Override
  public Server[] getServersProperty(String name, StringBuilder errors) {
    String urlsProperty = getStringProperty(name, false, errors);
    Server[] servers;
    if (StringUtils.isNotEmpty(urlsProperty)) {
      String[] parts = urlsProperty.split(",\\s*");
      servers = new Server[parts.length];
      for (int i = 0; i < parts.length; i++) {
        String part = parts[i];
        try {
          servers[i] = new Server(new URL(part));
        } catch (MalformedURLException e) {
          errors.append("  - The URL setting [")
                .append(name)
                .append("] contains an invalid URL [")
                .append(part)
                .append("]\n");
        }
      }
    } else {
      servers = new Server[0];
    }

    return servers;
  }

  @Override
  public String getStringProperty(String name, boolean required, StringBuilder errors) {
    String value = properties.getProperty(name);
    if (StringUtils.isEmpty(value)) {
      value = null;
    }

    if (value == null && required) {
      errors.append("  - You must provide a value for the [").append(name).append("] setting.\n");
    }

    return value != null ? value.trim() : null;
  }

  @Override
  public String getStringProperty(String name, String defaultValue) {
    return properties.getProperty(name, defaultValue);
  }

  @Override
  public int httpPort() {
    return getIntProperty("http.port", 8080, new StringBuilder());
  }

  @Override
  public int httpReadTimeout() {
    return getIntProperty("http.read-timeout", 10000, new StringBuilder());
  }

  @Override
  public void overrideConfiguration() {
  }

  @Override
  public Properties properties() {
    return properties;
  }
}
