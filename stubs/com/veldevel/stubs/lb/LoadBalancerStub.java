// Stand-in for the outside load balancers.
package com.veldevel.stubs.lb;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.veldevel.stubs.HttpStub;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The documents by path, e.g. /oblb/v1/instances/1 or /oblb/v1/instances/1/backends/127.0.0.2:2883. */
public final class LoadBalancerStub extends HttpStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final String auth;
    private final Map<String, JsonNode> documents = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    /** Starts by hand: port, user, passwd. */
    public static void main(String[] args) throws IOException {
        System.out.println(new LoadBalancerStub(Integer.parseInt(args[0]), args[1], args[2]).getEndpoint());
    }

    public LoadBalancerStub(int port, String user, String passwd) throws IOException {
        super(port);
        auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + passwd).getBytes());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The document at the path, null if there is none. */
    public JsonNode get(String path) {
        return documents.get(path);
    }

    /** POST adds a document with a new id under the path, PUT sets, GET reads, DELETE drops it and those under it. */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonNode body = JSON.readTree(exchange.getRequestBody().readAllBytes());
        JsonNode answer = JSON.createObjectNode();
        int status = 200;
        switch (auth.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? exchange.getRequestMethod()
                : "") {
            case "POST" -> {
                answer = ((ObjectNode) body).put("id", String.valueOf(ids.incrementAndGet()));
                documents.put(path + "/" + answer.get("id").asText(), answer);
            }
            case "PUT" -> documents.put(path, body);
            case "GET", "DELETE" -> {
                answer = documents.get(path);
                status = answer == null ? 404 : 200;
                if (exchange.getRequestMethod().equals("DELETE")) {
                    documents.keySet().removeIf(key -> key.startsWith(path + "/"));
                    documents.remove(path);
                }
            }
            default -> status = 401;
        }
        sendJson(exchange, status, answer);
        exchange.close();
    }
}
