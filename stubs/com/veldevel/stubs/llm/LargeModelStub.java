// Stand-in for a large model provider's HTTP API.
package com.veldevel.stubs.llm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.veldevel.stubs.HttpStub;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class LargeModelStub extends HttpStub {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int DIMENSIONS = 256;

    private final String apiKey;

    private LargeModelStub(int port, String apiKey) throws IOException {
        super(port);
        this.apiKey = apiKey;
    }

    public static void main(String[] args) throws IOException {
        String key = args.length > 1 ? args[1] : "sk-local";
        LargeModelStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091, key);
        System.out.println("Large model stand-in at " + stub.getBaseUrl() + ", key " + key);
    }

    public static LargeModelStub start(int port, String apiKey) throws IOException {
        LargeModelStub stub = new LargeModelStub(port, apiKey);
        stub.server.createContext("/v1/chat/completions", stub::chat);
        stub.server.createContext("/v1/embeddings", stub::embeddings);
        stub.server.start();
        return stub;
    }

    public String getBaseUrl() {
        return getEndpoint() + "/v1";
    }

    @SuppressWarnings("unchecked")
    private void chat(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, Object> body = read(exchange);
            if (body == null) {
                return;
            }
            String question = "";
            StringBuilder context = new StringBuilder();
            for (Map<String, String> message : (List<Map<String, String>>) body.get("messages")) {
                if ("system".equals(message.get("role"))) {
                    context.append(message.get("content")).append('\n');
                } else if ("user".equals(message.get("role"))) {
                    question = message.get("content");
                }
            }
            String answer = answer(question, context.toString());
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (String word : answer.split("(?<= )")) {
                    String delta = JSON.writeValueAsString(Map.of("choices", List.of(Map.of("delta",
                            Map.of("content", word)))));
                    out.write(("data: " + delta + "\n\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Up to three sentences of the context that share the most words with the question. */
    private static String answer(String question, String context) {
        Set<String> asked = words(question);
        Comparator<String> shared = Comparator.comparingLong(s -> words(s).stream().filter(asked::contains).count());
        List<String> best = Arrays.stream(context.split("(?<=[.!?])\\s+"))
                .map(s -> s.replaceAll("\\s+", " ").trim())
                .filter(s -> words(s).stream().anyMatch(asked::contains)).sorted(shared.reversed()).limit(3)
                .toList();
        return best.isEmpty() ? "I was given nothing about \"" + question + "\"."
                : "About \"" + question + "\": " + String.join(" ", best);
    }

    @SuppressWarnings("unchecked")
    private void embeddings(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, Object> body = read(exchange);
            if (body == null) {
                return;
            }
            Object input = body.get("input");
            List<Map<String, Object>> data = new ArrayList<>();
            for (Object text : input instanceof List<?> list ? list : List.of(input)) {
                double[] vector = new double[DIMENSIONS];
                words(String.valueOf(text)).forEach(w -> vector[Math.floorMod(w.hashCode(), DIMENSIONS)] += 1);
                double norm = Math.sqrt(Arrays.stream(vector).map(v -> v * v).sum());
                data.add(Map.of("index", data.size(), "embedding",
                        Arrays.stream(vector).map(v -> norm == 0 ? 0 : v / norm).toArray()));
            }
            sendJson(exchange, 200, Map.of("data", data));
        }
    }

    /** The words of at least three letters, lower case, without a plural s. */
    private static Set<String> words(String text) {
        return Arrays.stream(text.toLowerCase().split("[^a-z0-9]+")).filter(w -> w.length() >= 3)
                .map(w -> w.endsWith("s") ? w.substring(0, w.length() - 1) : w)
                .collect(Collectors.toCollection(HashSet::new));
    }

    /** The JSON body of an authorized POST, or null after answering the error. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> read(HttpExchange exchange) throws IOException {
        if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            sendJson(exchange, 401, Map.of("error", Map.of("message", "Incorrect API key")));
            return null;
        }
        try {
            return JSON.readValue(exchange.getRequestBody(), Map.class);
        } catch (IOException e) {
            sendJson(exchange, 400, Map.of("error", Map.of("message", "body is not JSON")));
            return null;
        }
    }
}
