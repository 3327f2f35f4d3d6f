/*
 * A Jackson module that turns a ZonedDateTime into a JSON number of epoch milliseconds and reads
 * such a number back as a UTC time.
 */
package com.zalvono.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Writes a ZonedDateTime as epoch milliseconds and reads it back in UTC, the way JDBCTools reads them.
 */
public class JacksonModule extends SimpleModule {
  public JacksonModule() {
    addSerializer(ZonedDateTime.class, new JsonSerializer<>() {
      @Override
      public void serialize(ZonedDateTime value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        // The zone and anything finer than a millisecond are dropped; 1970-01-01T00:00:01Z becomes
        // 1000.
        generator.writeNumber(value.toInstant().toEpochMilli());
      }
    });
    addDeserializer(ZonedDateTime.class, new JsonDeserializer<>() {
      @Override
      public ZonedDateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Any zone written comes back as UTC for the same instant, so a value round-tripped from
        // +02:00 is equal as an instant but not by equals().
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(parser.getLongValue()), ZoneOffset.UTC);
      }
    });
  }
}
