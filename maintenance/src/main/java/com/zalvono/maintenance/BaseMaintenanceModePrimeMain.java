package com.zalvono.maintenance;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.maintenance.db.JDBCMaintenanceModeDatabaseService;

import io.melrozo.http.server.HTTPListenerConfiguration;
import io.melrozo.http.server.HTTPServerConfiguration;

import java.time.Duration;

import org.primeframework.mvc.BasePrimeMain;
import org.primeframework.mvc.guice.GuiceBootstrap;

public abstract class BaseMaintenanceModePrimeMain extends BasePrimeMain {
  public static boolean MaintenanceModeFailed = false;

  protected static BaseMaintenanceModePrimeMain Instance;

  @Inject
  public ZalvonoConfiguration configuration;

  private Module module;

  public static BaseMaintenanceModePrimeMain getInstance() {
    return Instance;
  }

  /**
   * Configure the embedded HTTP server and listener.
   *
   * @return The configuration to build the servers listeners from.
   */
  @Override
  public HTTPServerConfiguration[] configuration() {
    return new HTTPServerConfiguration[]{
        new HTTPServerConfiguration()
            .withListener(new HTTPListenerConfiguration(configuration.httpPort()))
            .withClientTimeout(Duration.ofMillis(configuration.httpReadTimeout()))
    };
  }

  protected abstract MaintenanceModeModules getMaintenanceModeModules();

  /**
   * Bootstrap your Guice Modules by either combining other modules or create your own here.
   *
   * @return The modules for the application configuration.
   */
  @Override
  protected Module[] modules() {
    MaintenanceModeModules modules = getMaintenanceModeModules();
    Injector injector = GuiceBootstrap.initialize(modules.initialModule());
    MaintenanceModeEnabledChecker maintenanceModeEnabledChecker = injector.getInstance(MaintenanceModeEnabledChecker.class);
    if (!maintenanceModeEnabledChecker.isEnabled()) {
      // Check pre-requisites, no need for interactive.
      ZalvonoConfiguration config = injector.getInstance(ZalvonoConfiguration.class);
      if (config.databaseURL().startsWith("jdbc:mysql") && !JDBCMaintenanceModeDatabaseService.MysqlDriverExists) {
        return failMaintenanceMode();
      }

      return new Module[]{modules.mainModule()};
    }

    injector = GuiceBootstrap.initialize(modules.silentModeModule());
    MaintenanceModeWorkflow workflow = injector.getInstance(MaintenanceModeWorkflow.class);
    boolean result = workflow.performSilentConfiguration();
    if (!result) {
      // For any of a variety of reasons we are unsuccessful with silent mode. Force the interactive mode workflow
      return failMaintenanceMode();
    }

    Module interactiveModule = modules.interactiveModeModule(false);
    injector = GuiceBootstrap.initialize(interactiveModule);
    workflow = injector.getInstance(MaintenanceModeWorkflow.class);
    String stage = workflow.getCurrentStage(true);
    if (stage.equals("/maintenance-mode-done")) {
      return new Module[]{modules.mainModule()};
    }

    return new Module[]{modules.interactiveModeModule(true)};
  }

  /**
   * When we fail in maintenance mode, set the flag and return the interactive module.
   *
   * @return An array containing one module.
   */
  private Module[] failMaintenanceMode() {
    MaintenanceModeFailed = true;
    MaintenanceModeModules modules = getMaintenanceModeModules();
    return new Module[]{modules.interactiveModeModule(false)};
  }
}
