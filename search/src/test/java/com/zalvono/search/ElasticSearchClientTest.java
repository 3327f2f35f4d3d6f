/*
 * Drives ElasticSearchClient against a SearchEngineServer on a free local port. Each client() call
 * starts a server reporting the given version and builds a client on a new RestClient; stop()
 * resets the client's static detected version and closes both, so a test that calls client() again
 * must call stop() first. The tests cover version detection and its two failures, index creation
 * and counting with the status codes that throw or are ignored, and endpoint mapping for 6.x.
 */
package com.zalvono.search;

import com.zalvono.search.client.domain.BulkRequest;
import com.zalvono.search.client.domain.ElasticRequest;
import com.zalvono.stubs.search.SearchEngineServer;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class ElasticSearchClientTest {
  private RestClient restClient;

  private SearchEngineServer server;

  @AfterEach
  public void stop() throws IOException {
    // MAJOR_VERSION is static, so it is reset before the next client detects a version.
    ElasticSearchClient.resetVersion();
    restClient.close();
    server.stop();
  }

  @Test
  public void detectsTheVersion() throws IOException {
    client("6.8.23");
    assertEquals(SearchEngineVersion.ELASTICSEARCH_6_X, ElasticSearchClient.MAJOR_VERSION);
    stop();
    client("7.17.0");
    assertEquals(SearchEngineVersion.ELASTICSEARCH_7_X, ElasticSearchClient.MAJOR_VERSION);
    stop();
    client("6.8.23-SNAPSHOT");
    // The suffixed version 6.8.23-SNAPSHOT is expected to give ELASTICSEARCH_7_X, not 6.x.
    assertEquals(SearchEngineVersion.ELASTICSEARCH_7_X, ElasticSearchClient.MAJOR_VERSION);
    // The port is kept so that, once this server is stopped, a client can be pointed at a port
    // where nothing listens.
    int port = server.port();
    stop();
    // With no REST client given, determineVersion throws SearchEngineNotConfiguredException before
    // any request.
    assertThrows(SearchEngineNotConfiguredException.class, () -> new ElasticSearchClient().determineVersion());

    restClient = RestClient.builder(new HttpHost("127.0.0.1", port)).build();
    // withRestClient asks for the version at once, so a port with no server fails right here with
    // SearchEngineUnavailableException.
    assertThrows(SearchEngineUnavailableException.class, () -> new ElasticSearchClient().withRestClient(restClient));
  }

  @Test
  public void indexesAndCounts() throws IOException {
    ElasticSearchClient client = client("7.17.0").withIndexName("users");
    assertEquals(200, client.initializeIndex("users").getStatusLine().getStatusCode());
    // A second PUT for the same index answers 400, which initializeIndex raises as
    // SearchEngineRequestFailedException carrying that status.
    SearchEngineRequestFailedException e = assertThrows(SearchEngineRequestFailedException.class, () -> client.initializeIndex("users"));
    assertEquals(400, e.statusCode);

    // Two documents after the bulk request, since each action line is followed by its document.
    assertEquals(2, count(bulkOfTwo(client)));
    // Counting an index that does not exist answers 404, and requestIgnoreCodes(404) returns that
    // response instead of throwing.
    assertEquals(404, client.withIndexName("missing").withEndpoint("/%s/_count").requestIgnoreCodes(404).getStatusLine().getStatusCode());
    // The client still names the missing index, and its 404 is not among the ignored codes, so
    // this throws.
    assertThrows(SearchEngineRequestFailedException.class, () -> client.requestIgnoreCodes(400));
  }

  @Test
  public void mapsEndpointsFor6() throws IOException {
    ElasticSearchClient client = client("6.8.23").withIndexName("users");
    // For 6.x the index fills the placeholder and _search gets the /_doc segment put before it;
    // _refresh stays as it is, query string included.
    assertEquals("/users/_doc/_search?size=0", client.mapAndExpandEndpoint("/%s/_search?size=0"));
    assertEquals("/users/_refresh?x=1", client.mapAndExpandEndpoint("/%s/_refresh?x=1"));

    assertEquals(2, count(bulkOfTwo(client)));
    client.withEndpoint("/%s/_search").withMethod("POST");
    // request(new ElasticRequest()) sends an empty JSON object; the total read at
    // /hits/total/value is the two documents indexed just before.
    assertEquals(2, ElasticSearchClient.deserializeToJsonNode(client.request(new ElasticRequest())).at("/hits/total/value").asInt());
  }

  /**
   * Queues two action lines, each followed by its document, for ids 1 and 2 in users, and sends
   * them as one POST to /_bulk; returns the same client so count() can follow.
   */
  private ElasticSearchClient bulkOfTwo(ElasticSearchClient client) {
    BulkRequest bulk = new BulkRequest();
    bulk.requests.add(Map.of("index", Map.of("_index", "users", "_id", "1")));
    bulk.requests.add(Map.of("email", "a@example.com"));
    bulk.requests.add(Map.of("index", Map.of("_index", "users", "_id", "2")));
    bulk.requests.add(Map.of("email", "b@example.com"));
    client.withEndpoint("/_bulk").withMethod("POST").bulkRequest(bulk);
    return client;
  }

  private ElasticSearchClient client(String version) throws IOException {
    // Port 0 lets the system pick a free port, read back through server.port().
    server = new SearchEngineServer(0, version);
    restClient = RestClient.builder(new HttpHost("127.0.0.1", server.port())).build();
    return new ElasticSearchClient().withRestClient(restClient);
  }

  private int count(ElasticSearchClient client) {
    // Replaces the endpoint and method left by earlier calls on the same client; %s becomes the
    // client's index name.
    return ElasticSearchClient.deserializeToJsonNode(client.withEndpoint("/%s/_count").withMethod("GET").request()).get("count").asInt();
  }
}
