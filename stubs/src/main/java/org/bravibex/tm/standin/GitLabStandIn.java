package org.bravibex.tm.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a GitLab server: the REST v4 calls that the plug-in makes, paged as GitLab pages,
 * answered from a JSON data file: {"token": "...", "projects": {"grp/app": {"users": [],
 * "labels": [], "milestones": []}}, "groups": {"grp": {"epics": []}}}. A wrong PRIVATE-TOKEN gets
 * 401, an unknown project or group 404. Run with the port and the data file.
 */
public final class GitLabStandIn {
  private static final Pattern CALL = Pattern.compile("/api/v4/(projects|groups)/(.+)/(\\w+)");

  private GitLabStandIn() {
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("GitLab stand-in serving " + args[1] + " on http://localhost:" + args[0]);
  }

  public static HttpServer start(int port, Path dataFile) throws IOException {
    JsonNode data = new ObjectMapper().readTree(dataFile.toFile());
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    // Any HTTP method gets the same answer in this stub, while GitLab answers only the methods
    // each endpoint defines.
    server.createContext("/api/v4/", exchange -> {
      try (exchange) {
        Matcher call = CALL.matcher(exchange.getRequestURI().getPath());
        JsonNode items = call.matches() ? data.path(call.group(1)).path(call.group(2)).path(call.group(3)) : null;
        if (!data.path("token").asText().equals(exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN"))) {
          send(exchange, 401, "{\"message\":\"401 Unauthorized\"}");
        } else if (items == null || !items.isArray()) {
          send(exchange, 404, "{\"message\":\"404 Not Found\"}");
        } else {
          String query = Objects.toString(exchange.getRequestURI().getQuery(), "");
          // per_page has no upper bound in this stub; GitLab caps it at 100.
          int perPage = parameter(query, "per_page", 20);
          int page = parameter(query, "page", 1);
          int totalPages = Math.max(1, (items.size() + perPage - 1) / perPage);
          ArrayNode slice = ((ArrayNode) items).arrayNode();
          for (int i = (page - 1) * perPage; i < Math.min(items.size(), page * perPage); i++) {
            slice.add(items.get(i));
          }
          Headers headers = exchange.getResponseHeaders();
          headers.add("X-Page", String.valueOf(page));
          headers.add("X-Per-Page", String.valueOf(perPage));
          headers.add("X-Total", String.valueOf(items.size()));
          // Only these four paging headers are sent. GitLab also sends X-Next-Page, X-Prev-Page
          // and a Link header.
          headers.add("X-Total-Pages", String.valueOf(totalPages));
          send(exchange, 200, slice.toString());
        }
      }
    });
    server.start();
    return server;
  }

  private static int parameter(String query, String name, int defaultValue) {
    Matcher matcher = Pattern.compile("(?:^|&)" + name + "=(\\d+)").matcher(query);
    return matcher.find() ? Integer.parseInt(matcher.group(1)) : defaultValue;
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
