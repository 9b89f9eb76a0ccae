// Stand-in for an S3-protocol object store: path-style HEAD/PUT/GET/DELETE of buckets (/bucket) and objects
// (/bucket/key). Every request must carry a signature V4 Authorization header made with its one access key
// and secret; the stand-in recomputes the signature from the signed headers and refuses a mismatch with 403.
package com.veldevel.stubs.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The store; start(port, accessKeyId, secret, buckets) listens on 127.0.0.1 (port 0 picks a free one). */
public final class ObjectStoreStub implements AutoCloseable {

    private static final Pattern AUTH = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/([^,]+), ?SignedHeaders=([^,]+), ?Signature=(\\w+)");

    private final HttpServer server;
    private final String accessKeyId;
    private final String secret;
    /** Objects by "bucket/key"; a bucket is the entry "bucket/". */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private ObjectStoreStub(HttpServer server, String accessKeyId, String secret) {
        this.server = server;
        this.accessKeyId = accessKeyId;
        this.secret = secret;
    }

    public static ObjectStoreStub start(int port, String accessKeyId, String secret, String... buckets)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ObjectStoreStub stub = new ObjectStoreStub(server, accessKeyId, secret);
        for (String bucket : buckets) {
            stub.objects.put(bucket + "/", new byte[0]);
        }
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!signed(ex)) {
                answer(ex, 403, "SignatureDoesNotMatch", null);
                return;
            }
            String path = ex.getRequestURI().getPath().substring(1);
            String bucket = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
            String key = bucket + "/" + path.substring(bucket.length()).replaceFirst("^/", "");
            boolean bucketOnly = key.endsWith("/");
            if (!objects.containsKey(bucket + "/") && !(bucketOnly && ex.getRequestMethod().equals("PUT"))) {
                answer(ex, 404, "NoSuchBucket", null);
                return;
            }
            switch (ex.getRequestMethod()) {
                case "PUT" -> {
                    objects.put(key, bucketOnly ? new byte[0] : ex.getRequestBody().readAllBytes());
                    answer(ex, 200, null, null);
                }
                case "DELETE" -> {
                    objects.remove(key);
                    answer(ex, 204, null, null);
                }
                default -> answer(ex, objects.containsKey(key) ? 200 : 404,
                        objects.containsKey(key) ? null : "NoSuchKey", objects.get(key));
            }
        }
    }

    /** Recomputes the signature V4 over the canonical request, as the client made it. */
    private boolean signed(HttpExchange ex) {
        Matcher m = AUTH.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        if (!m.matches() || !m.group(1).equals(accessKeyId)) {
            return false;
        }
        StringBuilder headers = new StringBuilder();
        for (String name : m.group(3).split(";")) {
            headers.append(name).append(':').append(ex.getRequestHeaders().getFirst(name).trim()).append('\n');
        }
        String query = ex.getRequestURI().getRawQuery();
        String[] params = query == null ? new String[0] : query.split("&");
        Arrays.setAll(params, i -> params[i].contains("=") ? params[i] : params[i] + "=");
        Arrays.sort(params);
        String canonical = String.join("\n", ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                String.join("&", params), headers.toString(), m.group(3),
                ex.getRequestHeaders().getFirst("x-amz-content-sha256"));
        try {
            String toSign = String.join("\n", "AWS4-HMAC-SHA256", ex.getRequestHeaders().getFirst("x-amz-date"),
                    m.group(2), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                            .digest(canonical.getBytes(StandardCharsets.UTF_8))));
            byte[] key = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
            for (String part : m.group(2).split("/")) {
                key = hmac(key, part);
            }
            return HexFormat.of().formatHex(hmac(key, toSign)).equals(m.group(4));
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, int status, String error, byte[] body) throws IOException {
        if (error != null && !ex.getRequestMethod().equals("HEAD")) {
            body = ("<Error><Code>" + error + "</Code><Message>" + error + "</Message></Error>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/xml");
        }
        boolean empty = body == null || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            ex.getResponseBody().write(body);
        }
    }
}
