/*
 * Starts Main against local PostgreSQL and MySQL servers and drives it over HTTP, as a browser or
 * API client would. start writes melrozo.properties into a fresh temporary directory with a free
 * port, points the config and home system properties there, clears the static failure flag and
 * starts a new Main, and stop ends it after each test. admin first drops the databases and users a
 * test creates, so every test begins without them. query then checks the result as the
 * application's own user. The tests cover interactive setup, silent setup, an upgrade through a
 * generated jar on the class path, and the key checks of the runner API.
 */
package com.zalvono.app;

import com.zalvono.maintenance.BaseMaintenanceModePrimeMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the program as its start command does, and uses it over HTTP.
 */
public class ProgramTest {
  /**
   * admin uses these prefixes to tell MySQL from PostgreSQL when it chooses superuser credentials.
   */
  static final String POSTGRESQL = "jdbc:postgresql://localhost:5432/";

  static final String MYSQL = "jdbc:mysql://localhost:3306/";

  private final HttpClient client = HttpClient.newHttpClient();

  /**
   * JUnit creates a new directory for each test; it holds the properties file and, in upgrade, the
   * migration jar.
   */
  @TempDir
  Path directory;

  /**
   * start replaces this with a new instance each time, and stop ends whichever instance started
   * last.
   */
  private Main main;

  private int port;

  /**
   * Runs each statement in order as the superuser: root/root for URLs starting with MYSQL, else
   * postgres/postgres. It relies on JDBC's default auto-commit, since PostgreSQL refuses DROP
   * DATABASE inside a transaction block.
   */
  static void admin(String url, String... statements) throws Exception {
    boolean mysql = url.startsWith(MYSQL);
    try (Connection connection = DriverManager.getConnection(url, mysql ? "root" : "postgres", mysql ? "root" : "postgres");
         Statement statement = connection.createStatement()) {
      for (String sql : statements) {
        statement.execute(sql);
      }
    }
  }

  /**
   * Returns the first column of the first row, or null when the query has no rows, so a test can
   * assert that something is absent.
   */
  static String query(String url, String user, String password, String sql) throws Exception {
    try (Connection connection = DriverManager.getConnection(url, user, password); ResultSet rs = connection.createStatement().executeQuery(sql)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  @AfterEach
  public void stop() {
    main.stop();
  }

  @Test
  public void interactiveConfigurationOnPostgreSQL() throws Exception {
    // WITH (FORCE) drops the database even if connections from an earlier run are still open.
    admin(POSTGRESQL + "postgres", "DROP DATABASE IF EXISTS app_interactive WITH (FORCE)", "DROP ROLE IF EXISTS app_interactive");
    // Empty database settings put the program into maintenance mode; the legacy database.user key
    // is there to show later that setup removes it.
    start("database.url=\ndatabase.username=\ndatabase.password=\ndatabase.user=legacy\n");
    assertRedirect("/maintenance-mode-workflow", send("GET", "/anything", null));
    assertRedirect("/maintenance-mode-database-configuration", send("GET", "/maintenance-mode-workflow", null));
    assertTrue(send("GET", "/maintenance-mode-database-configuration", null).body().contains("name=\"database.host\" value=\"localhost\""));

    String form = "database.dbType=postgresql&database.host=localhost&database.port=5432&database.database=app_interactive&database.username=app_interactive";
    // An empty password fails validation, and the file must stay unchanged: database.url is still
    // empty.
    HttpResponse<String> response = send("POST", "/maintenance-mode-database-configuration", form + "&database.password=");
    assertTrue(response.body().contains("name=\"database.password\" value=\"\"></label>\n    <span class=\"error\">Required</span>"), response.body());
    assertTrue(Files.readString(directory.resolve("melrozo.properties")).contains("database.url=\n"));

    // A wrong superuser password must leave no database behind, which the query that returns null
    // confirms.
    response = send("POST", "/maintenance-mode-database-configuration", form + "&database.password=secret&rootUsername=postgres&rootPassword=wrong");
    assertTrue(response.body().contains("Unable to connect with the superuser username and password."), response.body());
    assertEquals(null, query(POSTGRESQL + "postgres", "postgres", "postgres", "SELECT datname FROM pg_database WHERE datname = 'app_interactive'"));

    // A user that can't be created: the form shows the database's error, the log leaves out the password.
    PrintStream err = System.err;
    // Standard error is captured during the request so that the test can check what the program
    // logged.
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true));
    try {
      // The test expects creating this hyphenated user to fail, and uses it to check how the error
      // is shown and logged.
      response = send("POST", "/maintenance-mode-database-configuration",
          form.replace("username=app_interactive", "username=app-interactive") + "&database.password=unlogged&rootUsername=postgres&rootPassword=postgres");
    } finally {
      // Restoring in finally keeps later output on the console even when send throws.
      System.setErr(err);
    }
    assertTrue(response.body().contains("Creating the database user failed."), response.body());
    // The log must name the user but must not contain the password "unlogged".
    assertTrue(log.toString().contains("app-interactive") && !log.toString().contains("unlogged"), log.toString());

    response = send("POST", "/maintenance-mode-database-configuration", form + "&database.password=secret&rootUsername=postgres&rootPassword=postgres");
    // Success answers with a page that names the workflow URL rather than with a 302, so the test
    // looks for it in the body.
    assertTrue(response.body().contains("url=/maintenance-mode-workflow"), response.body());
    assertRedirect("/maintenance-mode-done", send("GET", "/maintenance-mode-workflow", null));
    assertTrue(send("GET", "/maintenance-mode-done", null).body().contains("Configuration complete"));
    String file = Files.readString(directory.resolve("melrozo.properties"));
    // The three database lines keep their place at the start of the file, now with the values from
    // the form.
    assertTrue(file.startsWith("database.url=jdbc:postgresql://localhost:5432/app_interactive\ndatabase.username=app_interactive\ndatabase.password=secret\n"), file);
    assertFalse(file.contains("database.user="));
    // Reading the version as the new user shows both that the schema was installed at 1.0.0 and
    // that the user can read it.
    assertEquals("1.0.0", query(POSTGRESQL + "app_interactive", "app_interactive", "secret", "SELECT version FROM database_version"));

    // Restarted, the program starts its main module: no redirect.
    main.stop();
    // start appends a new http.port line, so the text is cut just before the old one; everything
    // after it is dropped too.
    start(file.substring(0, file.indexOf("http.port")));
    // A 404 instead of a redirect shows that the main module, not maintenance mode, is serving
    // requests.
    assertEquals(404, send("GET", "/anything", null).statusCode());
  }

  @Test
  public void interactiveConfigurationOnMySQL() throws Exception {
    admin(MYSQL + "mysql", "DROP DATABASE IF EXISTS app_interactive", "DROP USER IF EXISTS app_interactive");
    start("database.url=\ndatabase.username=\ndatabase.password=\n");
    // The configuration form is posted directly, without visiting the workflow pages first; the
    // final check goes through the workflow.
    HttpResponse<String> response = send("POST", "/maintenance-mode-database-configuration", "database.dbType=mysql&database.host=localhost&database.port=3306" +
        "&database.database=app_interactive&database.username=app_interactive&database.password=secret&rootUsername=root&rootPassword=root");
    assertTrue(response.body().contains("url=/maintenance-mode-workflow"), response.body());
    assertRedirect("/maintenance-mode-done", send("GET", "/maintenance-mode-workflow", null));
    assertEquals("1.0.0", query(MYSQL + "app_interactive", "app_interactive", "secret", "SELECT version FROM database_version"));
  }

  @Test
  public void silentMode() throws Exception {
    admin(POSTGRESQL + "postgres", "DROP DATABASE IF EXISTS app_silent WITH (FORCE)", "DROP ROLE IF EXISTS app_silent");
    String database = "database.url=" + POSTGRESQL + "app_silent\ndatabase.username=app_silent\ndatabase.password=secret\nsilent-mode=true\n";
    // With silent-mode=true the program sets up the database without pages; the wrong root
    // password sends every request to the failure page.
    start(database + "database.root.username=postgres\ndatabase.root.password=wrong\n");
    assertRedirect("/maintenance-mode-failed", send("GET", "/anything", null));
    assertTrue(send("GET", "/maintenance-mode-failed", null).body().contains("Configuration failed"));
    main.stop();

    // The same settings with the right password finish silently, so the next request gets a plain
    // 404.
    start(database + "database.root.username=postgres\ndatabase.root.password=postgres\n");
    assertEquals(404, send("GET", "/anything", null).statusCode());
    assertEquals("1.0.0", query(POSTGRESQL + "app_silent", "app_silent", "secret", "SELECT version FROM database_version"));
  }

  @Test
  public void upgrade() throws Exception {
    admin(POSTGRESQL + "postgres", "DROP DATABASE IF EXISTS app_upgrade WITH (FORCE)", "DROP ROLE IF EXISTS app_upgrade");
    String database = "database.url=" + POSTGRESQL + "app_upgrade\ndatabase.username=app_upgrade\ndatabase.password=secret\n";
    // The first run installs version 1.0.0 silently, and is stopped before the jar is added.
    start(database + "silent-mode=true\ndatabase.root.username=postgres\ndatabase.root.password=postgres\n");
    main.stop();

    // A database jar with one migration comes first on the class path.
    Path jar = directory.resolve("database-1.1.0.jar");
    // The jar holds a copy of the test schema plus one migration that sets the version to 1.1.0.
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); InputStream schema = getClass().getResourceAsStream("/db/postgresql.sql")) {
      out.putNextEntry(new JarEntry("db/postgresql.sql"));
      schema.transferTo(out);
      out.putNextEntry(new JarEntry("db/migrations/postgresql/1.1.0.sql"));
      out.write("UPDATE database_version SET version = '1.1.0';".getBytes());
    }
    String classPath = System.getProperty("java.class.path");
    // The jar goes ahead of every existing class path entry in the property; finally puts the old
    // value back so later tests see the usual class path.
    System.setProperty("java.class.path", jar + File.pathSeparator + classPath);
    try {
      // Without silent-mode or root credentials, the outdated database leads to the interactive
      // upgrade page.
      start(database);
      assertRedirect("/maintenance-mode-upgrade", send("GET", "/maintenance-mode-workflow", null));
      String page = send("GET", "/maintenance-mode-upgrade", null).body();
      assertTrue(page.contains("at version 1.0.0; this release needs version 1.1.0."), page);
      // An empty POST starts the upgrade, and the workflow then reports it as done.
      assertTrue(send("POST", "/maintenance-mode-upgrade", "").body().contains("url=/maintenance-mode-workflow"));
      assertRedirect("/maintenance-mode-done", send("GET", "/maintenance-mode-workflow", null));
      assertEquals("1.1.0", query(POSTGRESQL + "app_upgrade", "app_upgrade", "secret", "SELECT version FROM database_version"));
    } finally {
      System.setProperty("java.class.path", classPath);
    }
  }

  @Test
  public void runnerAPI() throws Exception {
    admin(POSTGRESQL + "postgres", "DROP DATABASE IF EXISTS app_main WITH (FORCE)", "DROP ROLE IF EXISTS app_main");
    start("database.url=" + POSTGRESQL + "app_main\ndatabase.username=app_main\ndatabase.password=secret\n" +
        "silent-mode=true\ndatabase.root.username=postgres\ndatabase.root.password=postgres\n");
    // Two keys: "all" has NULL permissions and so may call everything, while "get-only" may only
    // GET the runner endpoint.
    admin(POSTGRESQL + "app_main", "INSERT INTO authentication_keys (id, key_manager, permissions) VALUES ('all', false, NULL), " +
        "('get-only', false, '{\"endpoints\": {\"/support/api/runner\": [\"GET\"]}}')");

    String runner = "/support/api/runner?name=";
    // The runner runs the named class; ranWithForceRun shows that forceRun was true when run was
    // called.
    assertEquals(200, send("POST", runner + Job.class.getName(), null, "Authorization", "all").statusCode());
    assertTrue(Job.ranWithForceRun);

    HttpResponse<String> response = send("POST", "/support/api/runner", null, "Authorization", "all");
    // A missing name parameter gives 400 with a field error in JSON.
    assertEquals(400, response.statusCode());
    assertEquals("{\"fieldErrors\":{\"name\":[{\"code\":\"[missing]name\",\"message\":\"name parameter is required.\"}]}}", response.body());
    response = send("POST", runner + "com.example.Missing", null, "Authorization", "all");
    assertEquals(400, response.statusCode());
    // A class that does not exist gives 400 naming the ClassNotFoundException.
    assertTrue(response.body().contains("ClassNotFoundException : com.example.Missing"), response.body());
    response = send("POST", runner + "java.lang.String", null, "Authorization", "all");
    assertEquals(400, response.statusCode());
    // An existing class that does not implement Runnable gives an [invalid]name error.
    assertTrue(response.body().contains("[invalid]name"), response.body());

    // A missing header, an unknown key, and a key without POST on this endpoint all get 401.
    assertEquals(401, send("POST", runner + Job.class.getName(), null).statusCode());
    assertEquals(401, send("POST", runner + Job.class.getName(), null, "Authorization", "unknown").statusCode());
    assertEquals(401, send("POST", runner + Job.class.getName(), null, "Authorization", "get-only").statusCode());
    // A GET with the unrestricted key gives 405, so the runner accepts only POST.
    assertEquals(405, send("GET", runner + Job.class.getName(), null, "Authorization", "all").statusCode());
  }

  /**
   * The runner creates this class by name, so it must be public and static; the static flag is how
   * the test sees that run was called.
   */
  public static class Job implements Runnable {
    static boolean ranWithForceRun;

    public boolean forceRun;

    @Override
    public void run() {
      ranWithForceRun = forceRun;
    }
  }

  /**
   * HttpClient.newHttpClient never follows redirects by default, so the 302 and its Location
   * header reach the assertion unchanged.
   */
  void assertRedirect(String location, HttpResponse<String> response) {
    assertEquals(302, response.statusCode());
    assertEquals(location, response.headers().firstValue("Location").orElse(null));
  }

  /**
   * A null form sends no body and no Content-Type. headers holds alternating names and values.
   */
  HttpResponse<String> send(String method, String path, String form, String... headers) throws IOException, InterruptedException {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
        .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
    if (form != null) {
      request.header("Content-Type", "application/x-www-form-urlencoded");
    }
    // The request builder rejects an empty or odd-length header list, so it is called only when
    // headers are given.
    if (headers.length > 0) {
      request.headers(headers);
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  void start(String properties) throws IOException {
    // Port 0 lets the OS pick a free port; the socket is closed again so the program can bind that
    // port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Files.writeString(directory.resolve("melrozo.properties"), properties + "http.port=" + port + "\n");
    System.setProperty("melrozo.config.directory", directory.toString());
    System.setProperty("melrozo.home.directory", directory.toString());
    // The flag is static, so a failure from an earlier start in this JVM would otherwise carry
    // over to the next one.
    BaseMaintenanceModePrimeMain.MaintenanceModeFailed = false;
    main = new Main();
    main.start();
  }
}
