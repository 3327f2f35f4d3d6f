/*
 * Checks AuthenticationKeySecurityScheme against a real PostgreSQL database. It builds a data
 * source through DataSourceProvider with a mock configuration for zalvono_test and recreates the
 * schema from /db/postgresql.sql. Two keys are then inserted: one with no permissions and one
 * limited to POST on the runner endpoint. Each check changes the shared request and invocation
 * store before calling handle, so the scheme reads the key, method and URI set just before.
 */
package com.zalvono.authentication.api.service;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.zalvono.configuration.BaseMockZalvonoConfiguration;
import com.zalvono.jdbc.hikari.DataSourceProvider;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.ibatis.jdbc.ScriptRunner;
import org.junit.jupiter.api.Test;
import org.primeframework.mvc.action.ActionInvocation;
import org.primeframework.mvc.action.ActionInvocationStore;
import org.primeframework.mvc.http.HTTPRequest;
import org.primeframework.mvc.security.UnauthenticatedException;
import org.primeframework.mvc.security.UnauthorizedException;

import static org.junit.jupiter.api.Assertions.assertThrows;

public class AuthenticationKeySecuritySchemeTest {
  private final HTTPRequest request = new HTTPRequest();

  private final ActionInvocationStore store = new ActionInvocationStore();

  @Test
  public void keysAndPermissions() throws Exception {
    // The mock configuration picks the database URL from database.type; the property is cleared as
    // soon as the data source exists so that it does not leak into other tests.
    System.setProperty("database.type", "postgresql");
    DataSource dataSource = new DataSourceProvider(new BaseMockZalvonoConfiguration("zalvono_test", Path.of(".")) {}, new HealthCheckRegistry(), new MetricRegistry()).get();
    System.clearProperty("database.type");
    try (Connection connection = dataSource.getConnection()) {
      // The tables are dropped first so the schema script runs against an empty database each
      // time.
      connection.createStatement().execute("DROP TABLE IF EXISTS database_version, migrations, authentication_keys");
      ScriptRunner runner = new ScriptRunner(connection);
      // A null log writer silences the script runner's output.
      runner.setLogWriter(null);
      runner.setAutoCommit(true);
      runner.runScript(new InputStreamReader(getClass().getResourceAsStream("/db/postgresql.sql"), StandardCharsets.UTF_8));
      connection.createStatement().execute("INSERT INTO authentication_keys (id, key_manager, permissions) VALUES " +
          "('all', false, NULL), ('runner', false, '{\"endpoints\": {\"/support/api/runner\": [\"POST\"]}}')");
    }
    AuthenticationKeySecurityScheme scheme = new AuthenticationKeySecurityScheme(store, request, new AuthenticationKeyCache(dataSource));

    // No key and an unknown key both count as unauthenticated, while a known key used outside its
    // permissions counts as unauthorized.
    assertThrows(UnauthenticatedException.class, () -> check(scheme, null, "POST", "/support/api/runner"));
    assertThrows(UnauthenticatedException.class, () -> check(scheme, "unknown", "POST", "/support/api/runner"));
    // The key with NULL permissions passes for any method on any URI.
    check(scheme, "all", "DELETE", "/anything");
    check(scheme, "runner", "POST", "/support/api/runner");
    assertThrows(UnauthorizedException.class, () -> check(scheme, "runner", "GET", "/support/api/runner"));
    assertThrows(UnauthorizedException.class, () -> check(scheme, "runner", "POST", "/other"));
  }

  private void check(AuthenticationKeySecurityScheme scheme, String key, String method, String uri) {
    // The header is stored under the lowercase name, and a null key stands for a request without
    // one.
    request.headers.put("authorization", key);
    request.method = method;
    store.setCurrent(new ActionInvocation(uri));
    scheme.handle();
  }
}
