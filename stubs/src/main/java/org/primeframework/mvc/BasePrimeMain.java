/*
 * Stand-in for the web MVC framework's main class (not served by any registry): the members that this
 * project calls, written from its callers. Requests are served by the JDK's HTTP server.
 */
package org.primeframework.mvc;

import com.google.inject.Injector;
import com.google.inject.Module;
import com.sun.net.httpserver.HttpServer;
import io.melrozo.http.server.HTTPListenerConfiguration;
import io.melrozo.http.server.HTTPServerConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.primeframework.mvc.guice.GuiceBootstrap;

public abstract class BasePrimeMain {
  private final List<HttpServer> servers = new ArrayList<>();

  public abstract HTTPServerConfiguration[] configuration();

  protected abstract Module[] modules();

  /**
   * Builds the injector from modules(), injects this main's fields, then serves on each listener of
   * configuration().
   */
  public void start() {
    List<Module> modules = new ArrayList<>(Arrays.asList(modules()));
    modules.add(new RequestHandler.RequestModule());
    Injector injector = GuiceBootstrap.initialize(modules.toArray(new Module[0]));
    injector.injectMembers(this);

    RequestHandler handler = new RequestHandler(injector);
    try {
      for (HTTPServerConfiguration configuration : configuration()) {
        for (HTTPListenerConfiguration listener : configuration.listeners) {
          HttpServer server = HttpServer.create(new InetSocketAddress(listener.port), 0);
          server.createContext("/", handler);
          server.start();
          servers.add(server);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void stop() {
    servers.forEach(server -> server.stop(0));
    servers.clear();
  }
}
