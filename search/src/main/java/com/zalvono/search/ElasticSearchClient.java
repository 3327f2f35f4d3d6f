/*
 * Sends requests to an Elasticsearch cluster through a low-level RestClient, after the caller sets
 * an index name, HTTP method and endpoint template through the fluent setters. Attaching the
 * RestClient at once queries the root endpoint for the server version. The detected major version
 * is kept in static fields shared by every instance. It decides both how endpoints are rewritten
 * for 6.x servers and which index initialization file is loaded. Endpoint templates get their %s
 * replaced by the index name at request time. A missing RestClient, a ResponseException or an I/O
 * failure each becomes a search-engine exception the callers can tell apart.
 */
package com.zalvono.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zalvono.json.JacksonModule;
import com.zalvono.search.client.domain.BulkRequest;
import com.zalvono.search.client.domain.ElasticRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchClient {
  /**
   * Anchored at both ends with exactly three numeric parts, so "7.10.2" matches with group 1 =
   * "7", while "7.10.2-SNAPSHOT" or "7.10" do not match and fall through to the version 7 default.
   */
  public static final Pattern SEMANTIC_VERSION_PATTERN = Pattern.compile("^([0-9]+)\\.([0-9]+)\\.([0-9]+)$");

  // Maps Elasticsearch 7 endpoints to their Elasticsearch 6 equivalents that include the _doc type
  public static final Map<String, String> VERSION_7_TO_6_MAPPINGS = Map.of(
      "/_bulk", "/%s/_doc/_bulk",
      "/%s/_count", "/%s/_doc/_count",
      "/%s/_delete_by_query", "/%s/_doc/_delete_by_query",
      "/%s/_mapping", "/%s/_mapping/_doc",
      "/%s/_search", "/%s/_doc/_search");

  /**
   * Shared by all instances and static helpers: null fields are left out of request bodies,
   * objects with no properties still serialize, and response fields without a matching Java
   * property are ignored instead of failing deserialization.
   */
  public static final ObjectMapper objectMapper = new ObjectMapper()
      .setSerializationInclusion(JsonInclude.Include.NON_NULL)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .registerModule(new JacksonModule());

  private static final Logger logger = LoggerFactory.getLogger(ElasticSearchClient.class);

  /**
   * Static, so one detection serves every instance; null means not yet detected, which is the only
   * state in which determineVersion contacts the server.
   */
  public static SearchEngineVersion MAJOR_VERSION;

  public static String VERSION;

  /**
   * Template that may hold a %s for the index name and a query string; it is only expanded inside
   * the request methods.
   */
  public String endpoint;

  public String indexName;

  public String method;

  public RestClient restClient;

  /**
   * Serialization is skipped unless debug logging is on, so building the JSON string costs nothing
   * in normal operation.
   */
  public static void debugJSON(Object object) {
    if (logger.isDebugEnabled()) {
      try {
        logger.debug(objectMapper.writeValueAsString(object));
      } catch (JsonProcessingException e) {
        throw new SearchEngineUnavailableException(e);
      }
    }
  }

  /**
   * Reads the whole response body stream into the given type; any read or mapping failure is
   * wrapped as SearchEngineIOException.
   */
  public static <T> T deserialize(Response response, Class<T> type) {
    try {
      return objectMapper.readValue(response.getEntity().getContent(), type);
    } catch (IOException e) {
      throw new SearchEngineIOException(e);
    }
  }

  public static JsonNode deserializeToJsonNode(Response response) throws SearchEngineResponseException {
    try {
      return objectMapper.readTree(response.getEntity().getContent());
    } catch (IOException e) {
      throw new SearchEngineResponseException(e);
    }
  }

  /**
   * Load a text file for the specified location and return an UTF-8 encoded string.
   *
   * @param name The full path to the text file from which the contents are read.
   * @return The string from the text file, with each line separated by a newline character.
   * @throws IOException When unable to read the configuration file.
   */
  public static String load(String name) throws IOException {
    // The name is resolved against the classpath, so initializeIndex passes an absolute path
    // starting with "/"; a missing resource yields null here and is reported as
    // IllegalArgumentException, not IOException.
    InputStream is = ElasticSearchClient.class.getResourceAsStream(name);
    if (is == null) {
      throw new IllegalArgumentException("Unable to load the [" + name + "] Elasticsearch configuration file.");
    }

    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
      // Joining with "\n" turns any line endings into "\n" and leaves no trailing newline.
      return reader.lines().collect(Collectors.joining("\n"));
    } catch (IOException e) {
      throw new IOException("Unable to load the [" + name + "] Elasticsearch configuration file.", e);
    }
  }

  /**
   * Clearing both statics makes the next determineVersion call, from any instance, query the
   * server again.
   */
  public static void resetVersion() {
    MAJOR_VERSION = null;
    VERSION = null;
  }

  public static String serialize(Object object) {
    try {
      return objectMapper.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      logger.error("Failed to serialize request object.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  public Response bulkRequest(BulkRequest bulkRequest) throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    if (restClient == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      StringBuilder sb = new StringBuilder();
      // Bulk bodies are newline-delimited JSON: each item is serialized onto its own line and
      // every line, including the last, ends in "\n", which the bulk API requires.
      bulkRequest.requests.forEach(r -> sb.append(serialize(r)).append("\n"));
      try (NStringEntity entity = new NStringEntity(sb.toString(), ContentType.APPLICATION_JSON)) {
        // Uses the method and endpoint already set on this instance; for a 6.x server "/_bulk"
        // becomes "/%s/_doc/_bulk" and then "/books/_doc/_bulk" for index "books".
        Request request = new Request(method, mapAndExpandEndpoint(endpoint));
        request.setEntity(entity);
        // Overrides the JSON content type of the entity so the server reads the body as NDJSON.
        request.setOptions(RequestOptions.DEFAULT.toBuilder().addHeader("Content-Type", "application/x-ndjson").build());
        return restClient.performRequest(request);
      }
    } catch (ResponseException e) {
      // this includes all request status codes 300 and greater
      throw new SearchEngineRequestFailedException(e);
    } catch (IOException e) {
      logger.error("ElasticSearch query request failed.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  public ElasticSearchClient debug(String message) {
    // Any %s in the message is replaced with the index name before logging.
    logger.debug(format(message));
    return this;
  }

  /**
   * Once a version is set this returns without any network call. A response other than 200 leaves
   * MAJOR_VERSION null, so the next call tries again.
   */
  public ElasticSearchClient determineVersion() {
    if (MAJOR_VERSION == null) {
      if (restClient == null) {
        throw new SearchEngineNotConfiguredException();
      }

      try {
        logger.info("Determine version of the search engine.");

        Response response = restClient.performRequest(new Request("GET", "/"));
        if (response.getStatusLine().getStatusCode() == 200) {
          SearchVersionResult searchVersionResult = deserialize(response, SearchVersionResult.class);
          VERSION = searchVersionResult.version.number;
          logger.info("Reported version [" + VERSION + "]");
          if (searchVersionResult.version.distribution != null) {
            logger.info("Reported distribution [" + searchVersionResult.version.distribution + "]");
          }
          // "6.8.23" gives ELASTICSEARCH_6_X and "7.17.0" gives ELASTICSEARCH_7_X; "8.1.0" matches
          // the pattern but is neither, so it falls to the default below.
          Matcher m = SEMANTIC_VERSION_PATTERN.matcher(searchVersionResult.version.number);
          if (m.find()) {
            String majorVersion = m.group(1);
            if (majorVersion.equals("6")) {
              MAJOR_VERSION = SearchEngineVersion.ELASTICSEARCH_6_X;
            } else if (majorVersion.equals("7")) {
              MAJOR_VERSION = SearchEngineVersion.ELASTICSEARCH_7_X;
            }
          }

          if (MAJOR_VERSION == null) {
            // if major version not detected, default to version 7
            MAJOR_VERSION = SearchEngineVersion.ELASTICSEARCH_7_X;
          }
          logger.info("Set major version to [" + MAJOR_VERSION + "]");
        }
      } catch (ResponseException e) {
        logger.debug("ElasticSearch request failed.", e);
        // this includes all request status codes 300 and greater and should be handled by the calling code
        throw new SearchEngineRequestFailedException(e);
      } catch (IOException e) {
        logger.debug("ElasticSearch request failed.", e);
        throw new SearchEngineUnavailableException(e);
      }
    }
    return this;
  }

  public String format(String string) {
    // Extra arguments are ignored, so strings without %s pass through unchanged; any other literal
    // percent sign must be written as %% or formatting throws.
    return String.format(string, indexName);
  }

  public Response initializeIndex(String baseFileName) {
    try {
      // The file name embeds the string form of the detected major version, so determineVersion
      // must have set it before this call or the name contains "null".
      String json = load("/elasticsearch/initialize/" + baseFileName + "-" + MAJOR_VERSION + ".json");
      // Overwrites this instance's endpoint and method, so later request() calls keep sending PUT
      // to the index unless the caller sets them again; "/%s" has no 6.x mapping and stays
      // unchanged.
      endpoint = "/%s";
      method = "PUT";

      HttpEntity entity = new NStringEntity(json, ContentType.APPLICATION_JSON);
      Response response = request(entity);

      // Failing status codes already throw inside request, so only 200 is logged here and other
      // success codes are returned silently.
      if (response.getStatusLine().getStatusCode() == 200) {
        logger.info("Created Elasticsearch index [" + indexName + "] successfully");
      }

      return response;
    } catch (IOException e) {
      throw new SearchEngineIOException(e);
    }
  }

  /**
   * On 6.x, "/%s/_search?size=0" splits into "/%s/_search" and "?size=0", maps to
   * "/%s/_doc/_search?size=0" and formats to "/books/_doc/_search?size=0"; an unmapped path is
   * formatted unchanged with its query string. On other or undetected versions only the index name
   * is substituted.
   */
  public String mapAndExpandEndpoint(String endpoint) {
    if (MAJOR_VERSION == SearchEngineVersion.ELASTICSEARCH_6_X) {
      String requestedEndpoint = endpoint;

      int index = endpoint.indexOf("?");
      String parameters = "";
      if (index != -1) {
        parameters = endpoint.substring(index);
        endpoint = endpoint.substring(0, index);
      }
      String v6Endpoint = VERSION_7_TO_6_MAPPINGS.get(endpoint);
      return format(v6Endpoint == null ? requestedEndpoint : (v6Endpoint + parameters));
    }

    return format(endpoint);
  }

  /**
   * Sends no body, using the current method and expanded endpoint.
   */
  public Response request() throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    if (restClient == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      return restClient.performRequest(new Request(method, mapAndExpandEndpoint(endpoint)));
    } catch (ResponseException e) {
      logger.debug("ElasticSearch request failed.", e);
      // this includes all request status codes 300 and greater and should be handled by the calling code
      throw new SearchEngineRequestFailedException(e);
    } catch (IOException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  public Response request(HttpEntity httpEntity) throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    if (restClient == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      Request request = new Request(method, mapAndExpandEndpoint(endpoint));
      request.setEntity(httpEntity);
      // Declares the body as JSON regardless of the entity passed in, which the byte entity built
      // from an ElasticRequest relies on.
      request.setOptions(RequestOptions.DEFAULT.toBuilder().addHeader("Content-Type", "application/json").build());
      return restClient.performRequest(request);
    } catch (ResponseException e) {
      logger.debug("ElasticSearch request failed.", e);
      // this includes all request status codes 300 and greater and should be handled by the calling code
      throw new SearchEngineRequestFailedException(e);
    } catch (IOException e) {
      logger.debug("ElasticSearch request failed.", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  public Response request(ElasticRequest request) throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    if (restClient == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      // The entity carries no content type of its own; the header added by request(HttpEntity)
      // supplies it.
      HttpEntity entity = new ByteArrayEntity(objectMapper.writeValueAsBytes(request));
      return request(entity);
    } catch (JsonProcessingException e) {
      logger.debug("ElasticSearch query request failed. Failed to serialize request body", e);
      throw new SearchEngineUnavailableException(e);
    }
  }

  /**
   * Only the body-less request() is attempted. If the failed status matches one of the given
   * codes, for example 404, the server's response is returned instead of the exception. With no
   * codes given, every failure is rethrown.
   */
  public Response requestIgnoreCodes(int... ignoreStatusCodes) throws SearchEngineNotConfiguredException, SearchEngineUnavailableException {
    if (restClient == null) {
      throw new SearchEngineNotConfiguredException();
    }

    try {
      return request();
    } catch (SearchEngineRequestFailedException e) {
      for (int ignoreCode : ignoreStatusCodes) {
        if (e.statusCode == ignoreCode) {
          return e.response;
        }
      }
      throw e;
    }
  }

  public ElasticSearchClient withEndpoint(String endpoint) {
    this.endpoint = endpoint;
    return this;
  }

  /**
   * The name is only applied when an endpoint is expanded, so changing it affects every later
   * request on this instance.
   */
  public ElasticSearchClient withIndexName(String indexName) {
    this.indexName = indexName;
    return this;
  }

  public ElasticSearchClient withMethod(String method) {
    this.method = method;
    return this;
  }

  /**
   * Version detection runs here at once, so this makes a network call and can throw the same
   * exceptions as determineVersion; it must be called before any request method.
   */
  public ElasticSearchClient withRestClient(RestClient restClient) {
    this.restClient = restClient;
    determineVersion();
    return this;
  }

}
