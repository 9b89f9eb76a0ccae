// Stand-in for the SMS, voice-call and DingTalk robot services and the webhooks behind the alarm channels.
package com.veldevel.stubs.alarm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.veldevel.stubs.HttpStub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class AlarmGatewayStub extends HttpStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final List<Message> messages = new CopyOnWriteArrayList<>();

    private final AtomicLong nextId = new AtomicLong(1);

    /** A message as it arrived: its id, the channel (path) and the JSON body. */
    public record Message(String id, String channel, Map<String, Object> body) {}

    private AlarmGatewayStub(int port) throws IOException {
        super(port);
    }

    public static void main(String[] args) throws IOException {
        AlarmGatewayStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Alarm gateway stand-in at " + stub.getBaseUrl() + "/{sms,ivr,ding_robot,webhook}");
    }

    public static AlarmGatewayStub start(int port) throws IOException {
        AlarmGatewayStub stub = new AlarmGatewayStub(port);
        stub.server.createContext("/", stub::receive);
        stub.server.start();
        return stub;
    }

    public String getBaseUrl() {
        return getEndpoint();
    }

    /** The messages received so far, oldest first. */
    public List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    @SuppressWarnings("unchecked")
    private void receive(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendJson(exchange, 405, Map.of("error", "POST only"));
                return;
            }
            Map<String, Object> body;
            try {
                body = JSON.readValue(exchange.getRequestBody(), Map.class);
            } catch (IOException e) {
                sendJson(exchange, 400, Map.of("error", "body is not JSON"));
                return;
            }
            String channel = exchange.getRequestURI().getPath().substring(1);
            boolean hasReceivers = body.get("receivers") instanceof Collection<?> list && !list.isEmpty();
            if (!(body.get("content") instanceof String text) || text.isEmpty()
                    || !hasReceivers && !channel.startsWith("webhook")) {
                sendJson(exchange, 400, Map.of("error", "receivers and content are required"));
                return;
            }
            Message message = new Message(channel + "-" + nextId.getAndIncrement(), channel, body);
            messages.add(message);
            // The message is only kept in memory and answered with a locally made id; unlike the
            // real SMS, voice and robot services, nothing is delivered to anyone.
            sendJson(exchange, 200, Map.of("messageId", message.id()));
        }
    }
}
