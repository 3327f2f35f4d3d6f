/*
 * Supplies the Guice modules that the maintenance-mode main program asks for. It provides one
 * module for startup, one for interactive mode, one for silent mode and one main module. Each
 * module installs ConfigurationModule, so any one of them can make up an injector alone and still
 * bind the configuration to AppConfiguration. The maintenance modules bind the JDBC database
 * service, the version query and exactly one database task. The main module adds MyBatis with the
 * migration mapper, a Migrator over an empty migration list, the support module and an "api"
 * security scheme that checks authentication keys.
 */
package com.zalvono.app;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.zalvono.authentication.api.service.AuthenticationKeySecurityScheme;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.jdbc.hikari.DataSourceProvider;
import com.zalvono.maintenance.MaintenanceModeInteractiveWorkflowTask;
import com.zalvono.maintenance.MaintenanceModeModules;
import com.zalvono.maintenance.MaintenanceModeSilentModeWorkflowTask;
import com.zalvono.maintenance.db.DatabaseInteractiveWorkflowTask;
import com.zalvono.maintenance.db.DatabaseSilentModeWorkflowTask;
import com.zalvono.maintenance.db.JDBCMaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.MaintenanceModeDatabaseService;
import com.zalvono.maintenance.db.VersionSelect;
import com.zalvono.maintenance.primeframework.MaintenanceModePrimeWorkflow;
import com.zalvono.migration.Migration;
import com.zalvono.migration.Migrator;
import com.zalvono.migration.domain.service.MigrationMapper;
import com.zalvono.mybatis.guice.ZalvonoMyBatisModule;
import com.zalvono.support.service.guice.SupportModule;

import java.util.List;

import org.primeframework.mvc.security.SecurityScheme;
import org.primeframework.mvc.workflow.Workflow;

public class AppModules implements MaintenanceModeModules {
  @Override
  public Module initialModule() {
    return new ConfigurationModule();
  }

  @Override
  public Module interactiveModeModule(boolean logInfoMessages) {
    return new MaintenanceModule(true, logInfoMessages);
  }

  @Override
  public Module mainModule() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        install(new ConfigurationModule());
        // The anonymous subclass supplies the data source from DataSourceProvider, and registers
        // MigrationMapper alongside whatever mappers the base module adds.
        install(new ZalvonoMyBatisModule() {
          @Override
          protected void installDataSourceProvider() {
            bindDataSourceProviderType(DataSourceProvider.class);
            addMapperClass(MigrationMapper.class);
          }
        });

        // This release ships no migrations.
        bind(new TypeLiteral<List<Class<? extends Migration>>>() {}).toInstance(List.of());
        // An eager singleton is built when the injector is created, so a Migrator that cannot be
        // constructed fails the start instead of the first use.
        bind(Migrator.class).asEagerSingleton();
        install(new SupportModule());
        // The MapBinder entry maps the scheme name "api" to the key-based scheme; other modules
        // may add entries under other names to the same map.
        MapBinder.newMapBinder(binder(), String.class, SecurityScheme.class).addBinding("api").to(AuthenticationKeySecurityScheme.class);
      }
    };
  }

  @Override
  public Module silentModeModule() {
    // Silent mode passes false for both flags, so it never logs info messages.
    return new MaintenanceModule(false, false);
  }

  private static class ConfigurationModule extends AbstractModule {
    @Override
    protected void configure() {
      // Singleton scope gives one AppConfiguration per injector, shared by everything that injects
      // ZalvonoConfiguration.
      bind(ZalvonoConfiguration.class).to(AppConfiguration.class).in(Singleton.class);
    }
  }

  /**
   * Holds the two mode flags so that configure can register either the interactive or the silent
   * database task, never both.
   */
  private static class MaintenanceModule extends AbstractModule {
    private final boolean interactive;

    private final boolean logInfoMessages;

    public MaintenanceModule(boolean interactive, boolean logInfoMessages) {
      this.interactive = interactive;
      this.logInfoMessages = logInfoMessages;
    }

    @Override
    protected void configure() {
      install(new ConfigurationModule());
      bind(MaintenanceModeDatabaseService.class).to(JDBCMaintenanceModeDatabaseService.class).in(Singleton.class);
      // Other code reads the schema version with this query; the tests expect it to return "1.0.0"
      // after a fresh install.
      bindConstant().annotatedWith(VersionSelect.class).to("SELECT version FROM database_version");
      bindConstant().annotatedWith(Names.named("maintenance-mode.log-info-messages")).to(logInfoMessages);
      // Both set binders are declared in every mode, so injecting either Set succeeds and gives an
      // empty set when the mode adds nothing to it.
      Multibinder<MaintenanceModeSilentModeWorkflowTask> silentTasks = Multibinder.newSetBinder(binder(), MaintenanceModeSilentModeWorkflowTask.class);
      Multibinder<MaintenanceModeInteractiveWorkflowTask> interactiveTasks = Multibinder.newSetBinder(binder(), MaintenanceModeInteractiveWorkflowTask.class);
      if (interactive) {
        interactiveTasks.addBinding().to(DatabaseInteractiveWorkflowTask.class);
        // The Prime workflow is bound only in interactive mode; silent mode has no pages to drive.
        bind(Workflow.class).to(MaintenanceModePrimeWorkflow.class);
      } else {
        silentTasks.addBinding().to(DatabaseSilentModeWorkflowTask.class);
      }
    }
  }
}
