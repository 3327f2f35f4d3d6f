/*
 * Stand-in for a search engine server (the Elasticsearch 6.x/7.x HTTP API), for the tests and tries of
 * ElasticSearchClient: in-memory indexes, answering the requests that the client sends. Own code,
 * written from the client's calls.
 */
package com.zalvono.stubs.search;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SearchEngineServer {
  private final Map<String, Map<String, JsonNode>> indexes = new ConcurrentHashMap<>();

  private final ObjectMapper objectMapper = new ObjectMapper();

  private final HttpServer server;

  private final String version;

  /**
   * Starts serving on 127.0.0.1.
   *
   * @param port    The port, or 0 for any free port.
   * @param version The version number that GET / reports, such as 7.17.0 or 6.8.23.
   */
  public SearchEngineServer(int port, String version) throws IOException {
    this.version = version;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  /**
   * Arguments: the port (9200) and the version number (7.17.0).
   */
  public static void main(String... args) throws IOException {
    SearchEngineServer server = new SearchEngineServer(args.length > 0 ? Integer.parseInt(args[0]) : 9200, args.length > 1 ? args[1] : "7.17.0");
    System.out.println("Search engine stand-in version [" + server.version + "] on port [" + server.port() + "]");
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private Object bulk(String defaultIndex, String body) throws IOException {
    List<Object> items = new ArrayList<>();
    String[] lines = body.split("\n");
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].isBlank()) {
        continue;
      }

      JsonNode action = objectMapper.readTree(lines[i]);
      String type = action.fieldNames().next();
      JsonNode meta = action.get(type);
      String index = meta.has("_index") ? meta.get("_index").asText() : defaultIndex;
      String id = meta.has("_id") ? meta.get("_id").asText() : UUID.randomUUID().toString();
      Map<String, JsonNode> documents = indexes.computeIfAbsent(index, key -> new LinkedHashMap<>());
      Map<String, Object> item = new LinkedHashMap<>(Map.of("_index", index, "_id", id));
      if (type.equals("delete")) {
        boolean found = documents.remove(id) != null;
        item.put("result", found ? "deleted" : "not_found");
        item.put("status", found ? 200 : 404);
      } else {
        // Stores the next line as the document just as it stands; in Elasticsearch an update
        // action's line carries a partial doc or a script, which is merged into the stored
        // document instead.
        boolean found = documents.put(id, objectMapper.readTree(lines[++i])) != null;
        item.put("result", found ? "updated" : "created");
        item.put("status", found ? 200 : 201);
      }

      items.add(Map.of(type, item));
    }

    return Map.of("took", 0, "errors", false, "items", items);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    // The 6.x forms name the _doc type: /{index}/_doc/_bulk, /{index}/_doc/_count, /{index}/_doc/_search
    List<String> path = Arrays.stream(exchange.getRequestURI().getPath().split("/")).filter(part -> !part.isEmpty() && !part.equals("_doc")).toList();
    String index = path.isEmpty() || path.get(0).startsWith("_") ? null : path.get(0);
    String operation = path.isEmpty() ? "" : path.get(path.size() - 1);
    Map<String, JsonNode> documents = index == null ? null : indexes.get(index);

    int status = 200;
    Object answer;
    if (path.isEmpty() && method.equals("GET")) {
      answer = Map.of("name", "stand-in", "version", Map.of("number", version));
    } else if (operation.equals("_bulk") && method.equals("POST")) {
      answer = bulk(index, body);
    } else if (index != null && path.size() == 1 && method.equals("PUT")) {
      if (indexes.putIfAbsent(index, new LinkedHashMap<>()) == null) {
        answer = Map.of("acknowledged", true, "shards_acknowledged", true, "index", index);
      } else {
        status = 400;
        answer = error("resource_already_exists_exception", "index [" + index + "] already exists", status);
      }
    } else if (documents == null && index != null) {
      status = 404;
      answer = error("index_not_found_exception", "no such index [" + index + "]", status);
    } else if (path.size() == 1 && method.equals("DELETE")) {
      indexes.remove(index);
      answer = Map.of("acknowledged", true);
    } else if (operation.equals("_count")) {
      // Counts every document of the index and ignores any query in the body, unlike
      // Elasticsearch, which counts only the matches.
      answer = Map.of("count", documents.size());
    } else if (operation.equals("_search")) {
      List<Object> hits = new ArrayList<>();
      documents.forEach((id, source) -> hits.add(Map.of("_index", index, "_id", id, "_source", source)));
      // Returns every document, ignoring the query and the size parameter, and always gives
      // hits.total as an object; Elasticsearch applies the query and size, and 6.x reports
      // hits.total as a plain number.
      answer = Map.of("took", 0, "timed_out", false, "hits", Map.of("total", Map.of("value", hits.size(), "relation", "eq"), "hits", hits));
    } else {
      status = 400;
      answer = error("illegal_argument_exception", "unsupported request [" + method + " " + exchange.getRequestURI() + "]", status);
    }

    byte[] bytes = objectMapper.writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Object error(String type, String reason, int status) {
    return Map.of("error", Map.of("type", type, "reason", reason), "status", status);
  }
}
