/*
 * Finds, in classpath order, the first JAR that contains db/postgresql.sql and loads from it the
 * base scripts for MySQL and PostgreSQL plus the versioned migration scripts for each. The
 * constructor does both steps and throws IOException when no such JAR is found, so an instance
 * always holds content from exactly one JAR. Migrations are kept sorted by version, and
 * latestVersion reports the newest PostgreSQL one.
 */
package com.zalvono.maintenance.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.primeframework.mvc.util.Classpath;
import org.savantbuild.domain.Version;

public class DatabaseJAR {
  /**
   * The TreeSet orders by Script.compareTo, so two migrations with the same version count as equal
   * and only the first one read is kept.
   */
  public final SortedSet<Script> mysqlMigrations = new TreeSet<>();

  public final SortedSet<Script> postgresqlMigrations = new TreeSet<>();

  /**
   * Stays null if the JAR has no db/mysql.sql entry.
   */
  public String mysqlScript;

  public String postgresqlScript;

  public DatabaseJAR() throws IOException {
    File file = locateJARFile();
    if (file == null) {
      throw new IOException("\n\n" +
          "********************************************************************************************************************\n" +
          "    Unable to locate the database configuration JAR. Shutting down.\n" +
          "********************************************************************************************************************\n");
    }

    loadScripts(file);
  }

  /**
   * Only PostgreSQL migrations are consulted. With none loaded, the result is 0.0.0.
   */
  public Version latestVersion() {
    if (postgresqlMigrations.isEmpty()) {
      return new Version("0.0.0");
    }

    return postgresqlMigrations.last().version;
  }

  private Script loadScript(JarFile jarFile, JarEntry entry, String type) throws IOException {
    String entryName = entry.getName();
    // For example, "db/migrations/postgresql/1.2.3.sql" becomes the version "1.2.3". The replace
    // call removes every ".sql" in the name, not just the suffix.
    String version = entryName.replace("db/migrations/" + type + "/", "").replace(".sql", "");
    return new Script(readEntry(jarFile, entry), new Version(version));
  }

  /**
   * Load the base scripts and the migrations from the JAR
   */
  private void loadScripts(File file) throws IOException {
    try (JarFile jarFile = new JarFile(file)) {
      Enumeration<JarEntry> entries = jarFile.entries();

      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        String entryName = entry.getName();
        if (entryName.equals("db/mysql.sql")) {
          mysqlScript = readEntry(jarFile, entry);
        } else if (entryName.equals("db/postgresql.sql")) {
          postgresqlScript = readEntry(jarFile, entry);
        } else if (entryName.startsWith("db/migrations/mysql") && entryName.endsWith(".sql")) {
          mysqlMigrations.add(loadScript(jarFile, entry, "mysql"));
        } else if (entryName.startsWith("db/migrations/postgresql") && entryName.endsWith(".sql")) {
          postgresqlMigrations.add(loadScript(jarFile, entry, "postgresql"));
        }
      }
    }
  }

  private File locateJARFile() throws IOException {
    Classpath classpath = Classpath.getCurrentClassPath();
    List<String> names = classpath.getNames();
    for (String name : names) {
      File candidate = new File(name);
      // Directory classpath entries and non-JAR files are skipped without being opened.
      if (!candidate.isFile() || !name.endsWith(".jar")) {
        continue;
      }

      try (JarFile jarFile = new JarFile(candidate)) {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
          JarEntry entry = entries.nextElement();
          String entryName = entry.getName();
          // Only the PostgreSQL base script marks the JAR, so a JAR holding only MySQL scripts is
          // never chosen.
          if (entryName.equals("db/postgresql.sql")) {
            return candidate;
          }
        }
      }
    }

    return null;
  }

  private String readEntry(JarFile jarFile, JarEntry entry) throws IOException {
    // The joining collector keeps encounter order even on a parallel stream, so lines stay in file
    // order. Line endings become "\n" and no trailing newline is kept.
    return new BufferedReader(new InputStreamReader(jarFile.getInputStream(entry), StandardCharsets.UTF_8))
        .lines()
        .parallel()
        .collect(Collectors.joining("\n"));
  }

  public static class Script implements Comparable<Script> {
    public String script;

    public Version version;

    public Script(String script, Version version) {
      this.script = script;
      this.version = version;
    }

    @Override
    public int compareTo(Script o) {
      // Ordering depends only on the version, which is also what makes equal versions duplicates
      // in the sorted sets.
      return version.compareTo(o.version);
    }
  }
}
