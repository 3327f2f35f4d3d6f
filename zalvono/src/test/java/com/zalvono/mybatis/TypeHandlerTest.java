/*
 * Round-trips one row holding every custom-handled type through a real MyBatis mapper on both
 * PostgreSQL and MySQL. A second row leaves those fields null. Guice wires the mock configuration,
 * the real data source provider and the test mapper. Each run recreates the table with a uuid
 * column type that matches the engine, so both branches of UUIDTypeHandler are exercised.
 */
package com.zalvono.mybatis;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.zalvono.configuration.BaseMockZalvonoConfiguration;
import com.zalvono.configuration.ZalvonoConfiguration;
import com.zalvono.domain.Id;
import com.zalvono.jdbc.hikari.DataSourceProvider;
import com.zalvono.mybatis.guice.ZalvonoMyBatisModule;

import java.net.URL;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

public class TypeHandlerTest {
  @AfterEach
  public void clear() {
    System.clearProperty("database.type");
  }

  @ParameterizedTest
  @ValueSource(strings = {"postgresql", "mysql"})
  public void writesAndReadsEachHandledType(String type) throws Exception {
    // The engine is chosen before the configuration or injector exists, the same way as in
    // DataSourceProviderTest, and the property is cleared after each run.
    System.setProperty("database.type", type);
    ZalvonoConfiguration configuration = new BaseMockZalvonoConfiguration("zalvono_test", Path.of(".")) {};
    Injector injector = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(ZalvonoConfiguration.class).toInstance(configuration);
      }
    }, new ZalvonoMyBatisModule() {
      @Override
      protected void installDataSourceProvider() {
        bindDataSourceProviderType(DataSourceProvider.class);
        addMapperClass(HandledMapper.class);
      }
    });

    try (Connection connection = injector.getInstance(DataSource.class).getConnection(); Statement statement = connection.createStatement()) {
      statement.execute("DROP TABLE IF EXISTS handled_types");
      // The table is dropped and recreated so each parameterized run starts empty. MySQL gets
      // BINARY(16) to hold the byte form UUIDTypeHandler writes; PostgreSQL gets a native UUID.
      statement.execute("CREATE TABLE handled_types (id INT, instant BIGINT, locale VARCHAR(20), day DATE, uuid " +
          (type.equals("mysql") ? "BINARY(16)" : "UUID") + ", url VARCHAR(255))");
    }

    Handled handled = new Handled();
    handled.id = new Id(42);
    // 5_000_000 nanoseconds is exactly 5 ms, so the millisecond column keeps it in full. UTC
    // matches the zone reads come back in, which matters because ZonedDateTime equality includes
    // the zone.
    handled.instant = ZonedDateTime.of(2024, 2, 29, 23, 59, 1, 5_000_000, ZoneOffset.UTC);
    // A script subtag checks that multi-part tags survive the swap; the tag is stored as
    // zh_Hant_TW.
    handled.locale = Locale.forLanguageTag("zh-Hant-TW");
    handled.day = LocalDate.of(2024, 2, 29);
    handled.uuid = UUID.randomUUID();
    handled.url = new URL("https://example.com/a?b=c");
    HandledMapper mapper = injector.getInstance(HandledMapper.class);
    mapper.create(handled);
    // Only id is set, so every handled column is written as SQL NULL.
    Handled nulls = new Handled();
    nulls.id = new Id(43);
    mapper.create(nulls);

    Handled read = mapper.retrieve(42);
    assertEquals(42, read.id.id);
    assertEquals(handled.instant, read.instant);
    assertEquals(handled.locale, read.locale);
    assertEquals(handled.day, read.day);
    assertEquals(handled.uuid, read.uuid);
    assertEquals(handled.url, read.url);

    // Null columns must read back as null, not as the epoch or a zero UUID.
    Handled empty = mapper.retrieve(43);
    assertNull(empty.instant);
    assertNull(empty.uuid);
  }

  /**
   * The field names match the column names in the mapper's SQL, which is how selected columns map
   * back onto this object.
   */
  public static class Handled {
    public LocalDate day;

    public Id id;

    public ZonedDateTime instant;

    public Locale locale;

    public URL url;

    public UUID uuid;
  }

  public interface HandledMapper {
    /**
     * Each #{...} names a Handled field, and its value is bound through the type handler for that
     * field's Java type.
     */
    @Insert("INSERT INTO handled_types (id, instant, locale, day, uuid, url) VALUES (#{id}, #{instant}, #{locale}, #{day}, #{uuid}, #{url})")
    void create(Handled handled);

    /**
     * The Integer parameter binds as a plain value, while the selected id column is mapped back
     * into an Id.
     */
    @Select("SELECT id, instant, locale, day, uuid, url FROM handled_types WHERE id = #{id}")
    Handled retrieve(Integer id);
  }
}
