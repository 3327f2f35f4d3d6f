package com.zalvono.mybatis.guice;

import com.google.inject.name.Names;
import com.zalvono.domain.Id;
import com.zalvono.mybatis.IdTypeHandler;
import com.zalvono.mybatis.LocalDateTypeHandler;
import com.zalvono.mybatis.LocaleTypeHandler;
import com.zalvono.mybatis.URLTypeHandler;
import com.zalvono.mybatis.UUIDTypeHandler;
import com.zalvono.mybatis.ZonedDateTimeTypeHandler;

import java.net.URL;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.VendorDatabaseIdProvider;
import org.apache.ibatis.session.LocalCacheScope;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.mybatis.guice.MyBatisModule;

/**
 * Base class for configuring Zalvono's MyBatis integration with Guice dependency injection.
 */
public abstract class ZalvonoMyBatisModule extends MyBatisModule {
    @Override
    protected void initialize() {
        installDataSourceProvider();

        // Install custom type handlers for our custom data types.
        handleType(ZonedDateTime.class).with(ZonedDateTimeTypeHandler.class);
        handleType(Locale.class).with(LocaleTypeHandler.class);
        handleType(LocalDate.class).with(LocalDateTypeHandler.class);
        handleType(UUID.class).with(UUIDTypeHandler.class);
        handleType(Id.class).with(IdTypeHandler.class);
        handleType(URL.class).with(URLTypeHandler.class);

        // Use an environment ID of "development".
        environmentId("development");

        // Use plain JDBC transactions.
        bindTransactionFactoryType(JdbcTransactionFactory.class);

        // Set local cache scope to STATEMENT so that caching doesn't survive across
        // multiple statements run against the SqlSession.
        bindConstant().annotatedWith(Names.named("mybatis.configuration.localCacheScope")).to(LocalCacheScope.STATEMENT);

        // Automatically convert snake case in the database to camel case on our objects.
        bindConstant().annotatedWith(Names.named("mybatis.configuration.mapUnderscoreToCamelCase")).to(true);

        // Install a DatabaseIDProvider that maps PostgreSQL to 'postgresql' and mysql to 'mysql'.
        bindDatabaseIdProvider(new VendorDatabaseIdProvider() {
            @Override
            public String getDatabaseId(DataSource dataSource) {
                Properties p = new Properties();
                p.setProperty("MySQL", "mysql");
                p.setProperty("PostgreSQL", "postgresql");
                this.setProperties(p);
                return super.getDatabaseId(dataSource);
            }
        });
    }

    /**
     * Installs a DataSourceProvider, called during initialize().
     */
    protected abstract void installDataSourceProvider();
}
