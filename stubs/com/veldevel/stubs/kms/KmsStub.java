// Stand-in for an outside KMS: signed DescribeKey, GenerateDataKey and Decrypt calls over random AES master keys.
package com.veldevel.stubs.kms;

import com.sun.net.httpserver.HttpExchange;
import com.veldevel.stubs.HttpStub;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KmsStub extends HttpStub {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String accessKeyId;
    private final String secret;
    private final Map<String, byte[]> keys = new ConcurrentHashMap<>();

    /** Starts by hand: port, access key id, secret, master key ids. */
    public static void main(String[] args) throws IOException {
        new KmsStub(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
    }

    public KmsStub(int port, String accessKeyId, String secret, String... keyIds) throws IOException {
        super(port);
        this.accessKeyId = accessKeyId;
        this.secret = secret;
        for (String keyId : keyIds) {
            // Master keys are random for each run and kept only in memory, so a CiphertextBlob
            // made before a restart no longer decrypts, where a real KMS keeps its keys.
            keys.put(keyId, random(32));
        }
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        String signature = q.remove("Signature");
        String plain;
        int status = 200;
        String body;
        byte[] key = keys.get(String.valueOf(q.get("KeyId")));
        try {
            if (!accessKeyId.equals(q.get("AccessKeyId")) || signature == null || !signature.equals(sign(q))) {
                status = 400;
                body = "{\"Code\":\"IncompleteSignature\",\"Message\":\"The request signature does not match\"}";
            } else if (key == null) {
                status = 404;
                body = "{\"Code\":\"Forbidden.KeyNotFound\",\"Message\":\"" + q.get("KeyId") + "\"}";
            } else if ("DescribeKey".equals(q.get("Action"))) {
                // KeyState is always Enabled in this stub, where a real KMS reports the key's
                // actual state, such as disabled or pending deletion.
                body = "{\"KeyId\":\"" + q.get("KeyId") + "\",\"KeyState\":\"Enabled\"}";
            } else if ("GenerateDataKey".equals(q.get("Action"))) {
                plain = Base64.getEncoder().encodeToString(random(Integer.parseInt(q.get("NumberOfBytes"))));
                body = "{\"KeyId\":\"" + q.get("KeyId") + "\",\"Plaintext\":\"" + plain + "\",\"CiphertextBlob\":\""
                        + Base64.getEncoder().encodeToString(aes(key, plain.getBytes(StandardCharsets.UTF_8), true))
                        + "\"}";
            } else if ("Decrypt".equals(q.get("Action"))) {
                plain = new String(aes(key, Base64.getDecoder().decode(q.get("CiphertextBlob")), false),
                        StandardCharsets.UTF_8);
                body = "{\"KeyId\":\"" + q.get("KeyId") + "\",\"Plaintext\":\"" + plain + "\"}";
            } else {
                status = 400;
                body = "{\"Code\":\"InvalidAction\"}";
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            status = 400;
            body = "{\"Code\":\"InvalidParameter\",\"Message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
        exchange.close();
    }

    private String sign(Map<String, String> sorted) throws GeneralSecurityException {
        String canonical = sorted.entrySet().stream().map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                .collect(Collectors.joining("&"));
        String algorithm = "HmacSHA256";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm));
        return Base64.getEncoder().encodeToString(mac.doFinal(("POST&%2F&" + encode(canonical))
                .getBytes(StandardCharsets.UTF_8)));
    }

    /** AES-GCM; the ciphertext is the 12-byte nonce, then the sealed bytes. */
    private static byte[] aes(byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] nonce = encrypt ? random(12) : Arrays.copyOf(data, 12);
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, nonce));
        if (!encrypt) {
            return cipher.doFinal(data, 12, data.length - 12);
        }
        byte[] sealed = cipher.doFinal(data);
        return ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array();
    }

    private static byte[] random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
                .replace("%7E", "~");
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
