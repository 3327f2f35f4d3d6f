/*
 * Checks that a MySQL pool whose server character set is latin1 is refused at provision time when
 * database.mysql.enforce-utf8mb4 is true. It also checks that a second provision from the same
 * configuration yields null.
 */
package com.zalvono.jdbc.hikari;

import com.google.inject.ProvisionException;
import com.zalvono.configuration.BaseMockZalvonoConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs in a JVM of its own (see the module's pom.xml): a failed encoding check holds for the life of the JVM.
 */
public class DataSourceEncodingTest {
  @AfterEach
  public void clear() {
    // configuration() sets database.type as a JVM-wide system property, so it is cleared to keep
    // it out of later tests.
    System.clearProperty("database.type");
  }

  @Test
  public void enforcedUtf8mb4FailsStartup() {
    BaseMockZalvonoConfiguration configuration = DataSourceProviderTest.configuration("mysql");
    // Appending with & assumes the base MySQL URL already has a query string. These session
    // variables make the server report latin1 to the encoding check.
    configuration.databaseURL += "&sessionVariables=character_set_server=latin1,collation_server=latin1_swedish_ci";
    configuration.properties.setProperty("database.mysql.enforce-utf8mb4", "true");
    ProvisionException e = assertThrows(ProvisionException.class, () -> DataSourceProviderTest.provider(configuration).get());
    assertTrue(e.getMessage().contains("Expected [character_set_server] to start with or be equal to [utf8mb4] but found [latin1]"), e.getMessage());
    // After the failure the provider returns null instead of checking the encoding again.
    assertNull(DataSourceProviderTest.provider(configuration).get());
  }
}
