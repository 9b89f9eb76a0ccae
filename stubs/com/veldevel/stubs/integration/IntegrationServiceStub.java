// Stand-in for the outside services the integrations reach: a Prometheus server, an Elasticsearch cluster and a
// log service (its project API and a log-service cluster's status API).
package com.veldevel.stubs.integration;

import com.sun.net.httpserver.HttpExchange;
import com.veldevel.stubs.HttpStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** One service of the kind, taking the user (access key id) and secret it is started with. */
public final class IntegrationServiceStub extends HttpStub {

    public enum Kind { PROMETHEUS, ELASTICSEARCH, LOG_SERVICE }

    private final Kind kind;
    private final String user;
    private final String secret;
    private final String project;

    private IntegrationServiceStub(int port, Kind kind, String user, String secret, String project)
            throws IOException {
        super(port);
        this.kind = kind;
        this.user = user;
        this.secret = secret;
        this.project = project;
    }

    /** args: kind port user secret [project] */
    public static void main(String[] args) throws IOException {
        IntegrationServiceStub stub = start(Kind.valueOf(args[0]), Integer.parseInt(args[1]), args[2], args[3],
                args.length > 4 ? args[4] : null);
        System.out.println(args[0] + " stand-in at " + stub.getBaseUrl());
    }

    public static IntegrationServiceStub start(Kind kind, int port, String user, String secret, String project)
            throws IOException {
        IntegrationServiceStub stub = new IntegrationServiceStub(port, kind, user, secret, project);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public String getBaseUrl() {
        return getEndpoint();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String basic = "Basic " + Base64.getEncoder().encodeToString((user + ":" + secret)
                    .getBytes(StandardCharsets.UTF_8));
            switch (kind) {
                // The version reported is fixed, whereas a real Prometheus reports the version it
                // is running.
                case PROMETHEUS -> answer(exchange, path.equals("/api/v1/status/buildinfo"), basic.equals(auth),
                        "{\"status\":\"success\",\"data\":{\"version\":\"2.53.0\"}}");
                case ELASTICSEARCH -> {
                    exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
                    // The node name, cluster name and version are fixed strings rather than values
                    // from a running cluster.
                    answer(exchange, path.equals("/"), basic.equals(auth), "{\"name\":\"node-1\",\"cluster_name\":"
                            + "\"es\",\"version\":{\"number\":\"8.15.0\"},\"tagline\":\"You Know, for Search\"}");
                }
                default -> {
                    if (path.equals("/status")) {
                        answer(exchange, true, true, "{\"status\":\"RUNNING\"}");
                        return;
                    }
                    var headers = exchange.getRequestHeaders();
                    String signed = "GET\n\n\n" + headers.getFirst("Date") + "\nx-log-apiversion:"
                            + headers.getFirst("x-log-apiversion") + "\nx-log-project:"
                            + headers.getFirst("x-log-project") + "\nx-log-signaturemethod:"
                            + headers.getFirst("x-log-signaturemethod") + "\n" + path;
                    answer(exchange, path.equals("/logstores") && project.equals(headers.getFirst("x-log-project")),
                            ("LOG " + user + ":" + hmac(signed)).equals(auth), "{\"count\":1,\"total\":1,"
                                    + "\"logstores\":[\"ocp-log\"]}");
                }
            }
        }
    }

    private String hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, boolean found, boolean signedIn, String body)
            throws IOException {
        int status = !signedIn ? 401 : found ? 200 : 404;
        send(exchange, status, "application/json", (status == 200 ? body : "{\"error\":" + status + "}")
                .getBytes(StandardCharsets.UTF_8));
    }
}
