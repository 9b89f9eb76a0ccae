// Stand-in for an S3-protocol store that checks signature V4 requests.
package com.veldevel.stubs.storage;

import com.sun.net.httpserver.HttpExchange;
import com.veldevel.stubs.HttpStub;

import java.io.IOException;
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

public final class ObjectStoreStub extends HttpStub {

    private static final Pattern AUTH = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/([^,]+), ?SignedHeaders=([^,]+), ?Signature=(\\w+)");

    private final String accessKeyId;
    private final String secret;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    /** Starts by hand: port, access key id, secret, buckets. */
    public static void main(String[] args) throws IOException {
        new ObjectStoreStub(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
    }

    public ObjectStoreStub(int port, String accessKeyId, String secret, String... buckets) throws IOException {
        super(port);
        this.accessKeyId = accessKeyId;
        this.secret = secret;
        for (String bucket : buckets) {
            objects.put(bucket + "/", new byte[0]);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            // Only the Authorization header form of signature V4 is accepted, so presigned
            // query-string requests, which S3 takes, get 403 here.
            if (!signed(ex)) {
                answer(ex, 403, null);
                return;
            }
            String key = ex.getRequestURI().getPath().substring(1);
            key = key.contains("/") ? key : key + "/";
            boolean bucketOnly = key.endsWith("/");
            if (!objects.containsKey(key.substring(0, key.indexOf('/') + 1))
                    && !(bucketOnly && ex.getRequestMethod().equals("PUT"))) {
                answer(ex, 404, null);
                return;
            }
            switch (ex.getRequestMethod()) {
                case "PUT" -> {
                    objects.put(key, bucketOnly ? new byte[0] : ex.getRequestBody().readAllBytes());
                    answer(ex, 200, null);
                }
                case "DELETE" -> {
                    // Deleting a bucket drops only its marker entry, even while objects remain
                    // under it, where S3 refuses to delete a non-empty bucket.
                    objects.remove(key);
                    answer(ex, 204, null);
                }
                // A GET on a bucket answers 200 with an empty body here, where S3 returns an XML
                // listing of its objects.
                default -> answer(ex, objects.containsKey(key) ? 200 : 404, objects.get(key));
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
            // x-amz-date only goes into the string to sign and is never compared with the clock,
            // whereas S3 refuses requests whose time is off by more than 15 minutes.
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

    /**
     * Errors carry no body, unlike S3, which sends an XML error document naming the error code.
     */
    private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        boolean empty = body == null || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            ex.getResponseBody().write(body);
        }
    }
}
