// Stand-in for a CAS server.
package com.veldevel.stubs.cas;

import com.sun.net.httpserver.HttpExchange;
import com.veldevel.stubs.HttpStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CasServerStub extends HttpStub {

    private static final Duration TICKET_LIFETIME = Duration.ofMinutes(5);

    private final String username;

    private final SecureRandom random = new SecureRandom();

    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();

    private record Ticket(String service, Instant issued) {}

    private CasServerStub(int port, String username) throws IOException {
        super(port);
        this.username = username;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String username = args.length > 1 ? args[1] : "casuser";
        CasServerStub stub = start(port, username);
        System.out.println("CAS stand-in at " + stub.getBaseUrl() + " signing in user " + username);
    }

    public static CasServerStub start(int port, String username) throws IOException {
        CasServerStub stub = new CasServerStub(port, username);
        stub.server.createContext("/cas/login", stub::login);
        stub.server.createContext("/cas/serviceValidate", stub::serviceValidate);
        stub.server.createContext("/cas/logout", stub::logout);
        stub.server.start();
        return stub;
    }

    /** The server URL the program validates against, e.g. http://127.0.0.1:8443/cas. */
    public String getBaseUrl() {
        return getEndpoint() + "/cas";
    }

    /**
     * Any visitor is signed in as the fixed username with no credentials asked. A real CAS server
     * shows a login form and checks credentials before issuing a ticket.
     */
    private void login(HttpExchange exchange) throws IOException {
        String service = query(exchange).get("service");
        if (service == null || service.isEmpty()) {
            send(exchange, 200, "text/plain", "Signed in as " + username + "; no service to return to");
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String ticket = "ST-" + HexFormat.of().formatHex(bytes);
        tickets.put(ticket, new Ticket(service, Instant.now()));
        redirect(exchange, service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
    }

    private void serviceValidate(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        // A missing ticket or service is read as empty and reported as INVALID_TICKET or
        // INVALID_SERVICE. The CAS protocol answers a request missing required parameters with
        // INVALID_REQUEST.
        String ticketId = query.getOrDefault("ticket", "");
        String service = query.getOrDefault("service", "");
        Ticket ticket = tickets.remove(ticketId);
        String body;
        if (ticket == null || ticket.issued().plus(TICKET_LIFETIME).isBefore(Instant.now())) {
            body = failure("INVALID_TICKET", "Ticket " + ticketId + " not recognized");
        } else if (!ticket.service().equals(service)) {
            body = failure("INVALID_SERVICE", "Ticket " + ticketId + " was not issued for " + service);
        } else {
            body = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n"
                    + "  <cas:authenticationSuccess>\n    <cas:user>" + xml(username) + "</cas:user>\n"
                    + "  </cas:authenticationSuccess>\n</cas:serviceResponse>\n";
        }
        send(exchange, 200, "application/xml", body);
    }

    private void logout(HttpExchange exchange) throws IOException {
        String service = query(exchange).get("service");
        if (service != null && !service.isEmpty()) {
            redirect(exchange, service);
        } else {
            send(exchange, 200, "text/plain", "Signed out");
        }
    }

    private static String failure(String code, String message) {
        return "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n"
                + "  <cas:authenticationFailure code='" + code + "'>" + xml(message) + "</cas:authenticationFailure>\n"
                + "</cas:serviceResponse>\n";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
