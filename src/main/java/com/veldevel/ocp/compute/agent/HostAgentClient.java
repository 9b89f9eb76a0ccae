/*
 * Sends HTTP requests to the agent on a host and returns JSON trees or raw bytes. Every request
 * goes through call, which builds the URL from the address, the configured port and a path under
 * /api/v1, opens it via connect with timeouts and the Basic header, and throws on status 400 or
 * above. The verb methods parse the bytes with readJson; the file helpers carry content as Base64
 * inside JSON bodies. The header is computed once at construction, so new credentials need a new
 * instance.
 */
package com.veldevel.ocp.compute.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.storage.object.ObjectStorageServiceProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** The client of the agent on each host: HTTP/JSON under /api/v1 with HTTP Basic as the agent user. */
@Component
public class HostAgentClient {

    /**
     * Serializes request bodies and parses answers; convert uses the same mapper.
     */
    private final ObjectMapper objectMapper;

    private final ObjectStorageServiceProxy objectStorage;

    private final int port;

    /**
     * Precomputed Basic header for every call; only statusCodeAs builds one from its own
     * arguments.
     */
    private final String authorization;

    private final int connectTimeoutMillis;

    private final int readTimeoutMillis;

    /**
     * Defaults: port 62888, user ocp_agent, empty password, 3000 ms to connect and 30000 ms to
     * read.
     */
    public HostAgentClient(ObjectMapper objectMapper, ObjectStorageServiceProxy objectStorage,
            @Value("${ocp.agent.http.port:62888}") int port,
            @Value("${ocp.agent.http.username:ocp_agent}") String username,
            @Value("${ocp.agent.http.password:}") String password,
            @Value("${ocp.agent.http.connect-timeout-ms:3000}") int connectTimeoutMillis,
            @Value("${ocp.agent.http.read-timeout-ms:30000}") int readTimeoutMillis) {
        this.objectMapper = objectMapper;
        this.objectStorage = objectStorage;
        this.port = port;
        this.authorization = basic(username, password);
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    /**
     * The verbs throw UnexpectedException on status 400 or above, unparsable answers or I/O
     * errors, and ProcessingException on timeouts.
     */
    public JsonNode get(String address, String path) {
        return readJson(address, path, call(address, "GET", path, null));
    }

    public JsonNode post(String address, String path, Object body) {
        return readJson(address, path, call(address, "POST", path, body));
    }

    public JsonNode put(String address, String path, Object body) {
        return readJson(address, path, call(address, "PUT", path, body));
    }

    /** Installs the package file of the object storage's bucket on the host (packages/install). */
    public JsonNode installPackage(String address, String bucket, String fileName) throws IOException {
        // Loads the whole object into memory; Jackson writes the byte array as Base64 text in the
        // JSON body.
        return post(address, "packages/install", Map.of("fileName", fileName, "content",
                objectStorage.loadObjectAsResource(bucket, fileName).getContentAsByteArray()));
    }

    /** The bytes the agent answers (e.g. a zip of its logs). */
    public byte[] download(String address, String path) {
        // Skips JSON parsing so binary answers arrive unchanged; error statuses still throw.
        return call(address, "GET", path, null);
    }

    /** Writes the text to the file at path under the host's folder, or deletes the file when the text is null. */
    public void writeFile(String address, String path, String content) {
        // A HashMap, because the content entry may be null and Map.of rejects null values.
        Map<String, Object> body = new HashMap<>();
        body.put("path", path);
        // Base64 of the UTF-8 bytes; e.g. "hi" becomes aGk=.
        body.put("content", content == null ? null
                : Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
        post(address, "files/write", body);
    }

    /** The text of the file at path on the host (files/read), or null when there is none. */
    public String readFile(String address, String path) {
        JsonNode file = post(address, "files/read", Map.of("path", path));
        // A missing exists field reads as false, so the result is null.
        return file.path("exists").asBoolean()
                ? new String(Base64.getDecoder().decode(file.path("content").asText()), StandardCharsets.UTF_8) : null;
    }

    public <T> T convert(JsonNode node, Class<T> type) {
        return objectMapper.convertValue(node, type);
    }

    /**
     * Parse failures become UnexpectedException carrying address and path.
     */
    private JsonNode readJson(String address, String path, byte[] bytes) {
        try {
            return objectMapper.readTree(bytes);
        } catch (IOException e) {
            throw new UnexpectedException(e, ErrorCodes.COMPUTE_HOST_AGENT_REQUEST_FAILED, address, path,
                    e.getMessage());
        }
    }

    /** The HTTP status the agent at address:port answers the given user: validates agent credentials. */
    public int statusCodeAs(String address, int port, String username, String password) throws IOException {
        // Returns the status without reading the body, so 401 and other error codes come back as
        // values, not exceptions.
        return connect("http://" + IPUtils.serverName(address, port) + "/api/v1/agent/status", basic(username, password),
                "GET", null).getResponseCode();
    }

    /**
     * E.g. user a and password b give Basic YTpi.
     */
    private static String basic(String username, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password)
                .getBytes(StandardCharsets.UTF_8));
    }

    private HttpURLConnection connect(String url, String authorization, String method, Object body)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
        // Only a non-null body enables output and sets a JSON content type; GET sends none.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(objectMapper.writeValueAsBytes(body));
            }
        }
        return connection;
    }

    private byte[] call(String address, String method, String path, Object body) {
        String url = "http://" + IPUtils.serverName(address, port) + "/api/v1/" + path;
        try {
            HttpURLConnection connection = connect(url, authorization, method, body);
            int status = connection.getResponseCode();
            // Error statuses carry their body on the error stream, which can be null, hence the
            // empty-array fallback.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] answer = in == null ? new byte[0] : in.readAllBytes();
                if (status >= 400) {
                    String error = "HTTP " + status + " " + new String(answer, StandardCharsets.UTF_8);
                    throw new UnexpectedException(new IOException(error), ErrorCodes.COMPUTE_HOST_AGENT_REQUEST_FAILED,
                            address, path, error);
                }
                return answer;
            }
        } catch (SocketTimeoutException e) {
            throw new ProcessingException(e);
        } catch (IOException e) {
            throw new UnexpectedException(e, ErrorCodes.COMPUTE_HOST_AGENT_REQUEST_FAILED, address, path,
                    e.toString());
        }
    }
}
