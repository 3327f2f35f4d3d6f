/*
 * Tests the properties-file configuration and the mock configuration. The file is test.properties
 * in a temporary directory, and the zalvono.config.directory and zalvono.home.directory system
 * properties point to that directory before each test. The tests cover reading and validating
 * values, collecting every error into one message, updating and deleting keys in the file, and the
 * mock's database URL for each value of database.type.
 */
package com.zalvono.configuration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ConfigurationTest {
  @TempDir
  Path directory;

  @BeforeEach
  public void directories() {
    // Loading reads the directory from this property; a later assertion shows that it fails when
    // the property is missing.
    System.setProperty("zalvono.config.directory", directory.toString());
    System.setProperty("zalvono.home.directory", directory.toString());
  }

  @AfterEach
  public void clear() {
    // mockURLByDatabaseType sets database.type, and clearing it keeps the setting from reaching
    // other tests.
    System.clearProperty("database.type");
  }

  @Test
  public void loadsAndValidates() throws Exception {
    write("database.url=jdbc:postgresql://localhost:5432/zalvono\ndatabase.username=zalvono\ndatabase.password=secret\n" +
        "http.port=9100\nlist=http://a.example:9200, http://b.example:9200\nflag=true\nnumber=x\n");
    ZalvonoConfiguration configuration = load();
    assertEquals("jdbc:postgresql://localhost:5432/zalvono", configuration.databaseURL());
    assertEquals(9100, configuration.httpPort());
    // read timeout is absent from the file, so it takes the default of 10000.
    assertEquals(10000, configuration.httpReadTimeout());
    assertNull(configuration.databaseRootUsername());
    // The comma-separated value with spaces yields two servers.
    assertEquals(2, configuration.getServersProperty("list", new StringBuilder()).length);
    assertTrue(configuration.getBooleanProperty("flag", false, new StringBuilder()));

    StringBuilder errors = new StringBuilder();
    // An unparsable int returns -1 rather than the default 5, and appends an error to the builder.
    assertEquals(-1, configuration.getIntProperty("number", 5, errors));
    assertTrue(errors.toString().contains("[number] of [x] is not valid"), errors.toString());
    // Each error of the one message stands on its own line.
    assertNull(configuration.getEnumProperty("flag", DayOfWeek.values(), DayOfWeek.MONDAY, errors));
    assertTrue(errors.toString().endsWith("[flag] configuration property.\n"), errors.toString());

    // Every problem of the file comes in one message.
    write("license.id=not-a-uuid\n");
    // A bad license.id and the missing required database settings are reported together in one
    // exception.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, this::load);
    assertTrue(e.getMessage().contains("Invalid [license.id] value"), e.getMessage());
    assertTrue(e.getMessage().contains("[database.url]") && e.getMessage().contains("[database.password]"), e.getMessage());

    System.clearProperty("zalvono.config.directory");
    // Without the config directory property, the message shows the -D option to set.
    e = assertThrows(IllegalArgumentException.class, this::load);
    assertTrue(e.getMessage().contains("-Dzalvono.config.directory="), e.getMessage());
  }

  @Test
  public void updateAndDelete() throws Exception {
    // The file mixes comments, spaces around "=", a ":" separator and a backslash-continued value,
    // to check how update and delete rewrite it.
    write("# The database\ndatabase.url=jdbc:postgresql://localhost:5432/zalvono\ndatabase.username=zalvono\ndatabase.password = \n" +
        "# Deprecated\ndatabase.user : old\nhttp.port=9100\nlist=http://a.example:9200, \\\n  http://b.example:9200\n");
    // databaseConfigRequired=false lets a blank password load, and a blank value reads as null.
    ZalvonoConfiguration configuration = load(false);
    assertNull(configuration.databasePassword());

    // update returns true and sets the known key; the unknown key is not added to the file.
    assertTrue(configuration.update(Map.of("database.password", "secret", "absent", "value")));
    assertEquals("secret", configuration.databasePassword());
    assertFalse(Files.readString(directory.resolve("test.properties")).contains("absent"));
    // A continued property keeps its value when the file is rewritten.
    assertEquals("http://a.example:9200, http://b.example:9200", configuration.properties().getProperty("list"));

    // The expected text lacks both the key's line and the "# Deprecated" comment above it, so
    // delete removes the comment too.
    assertTrue(configuration.delete("database.user"));
    assertFalse(configuration.properties().containsKey("database.user"));
    assertEquals("http://a.example:9200, http://b.example:9200", configuration.properties().getProperty("list"));
    // The rewritten file normalizes "database.password = " to "database.password=secret" and drops
    // the indentation of the continued line.
    assertEquals("# The database\ndatabase.url=jdbc:postgresql://localhost:5432/zalvono\ndatabase.username=zalvono\ndatabase.password=secret\nhttp.port=9100\n" +
        "list=http://a.example:9200, \\\nhttp://b.example:9200\n",
        Files.readString(directory.resolve("test.properties")));
  }

  @Test
  public void mockURLByDatabaseType() {
    BaseMockZalvonoConfiguration configuration = new BaseMockZalvonoConfiguration("zalvono_test", directory) {};
    // With no database.type the mock uses MySQL at localhost:3306 with serverTimezone and useSSL
    // parameters.
    assertEquals("jdbc:mysql://localhost:3306/zalvono_test?serverTimezone=UTC&useSSL=false", configuration.databaseURL());
    System.setProperty("database.type", "postgresql");
    // reset reads database.type again; the values do not follow the property until reset is
    // called.
    configuration.reset();
    assertEquals("jdbc:postgresql://localhost:5432/zalvono_test", configuration.databaseURL());
    assertArrayEquals(new String[]{"dev", "dev"}, new String[]{configuration.databaseUsername(), configuration.databasePassword()});
    System.setProperty("database.type", "oracle");
    // An unsupported type makes reset throw.
    assertThrows(IllegalArgumentException.class, configuration::reset);
  }

  private ZalvonoConfiguration load() {
    return load(true);
  }

  private ZalvonoConfiguration load(boolean databaseConfigRequired) {
    // The empty braces create an anonymous subclass; the file name and the "zalvono" prefix match
    // what write and directories set up.
    return new BasePropertiesFileZalvonoConfiguration("test.properties", "zalvono", null, false, databaseConfigRequired) {};
  }

  private void write(String text) throws Exception {
    Files.writeString(directory.resolve("test.properties"), text);
  }
}
