/*
 * Signs one action, sends it to an outside KMS over HTTP and returns the parsed JSON answer. The
 * client holds the host and credentials. Before sending, call adds the action, the access key id,
 * the signing method and an HMAC-SHA256 signature to the caller's parameters, and puts them all in
 * the URL.
 */
package com.veldevel.ocp.service.kms.factory;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.server.common.config.security.accesskey.KmsDigestUtils;
import com.veldevel.ocp.server.common.config.security.accesskey.KmsRequestMessage;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

/** An outside KMS: POST host?Action=...&KeyId=..., signed as KmsDigestUtils says. */
@RequiredArgsConstructor
public class KmsClient {

    /**
     * One HttpClient serves all instances.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private final String host;
    private final String accessKeyId;
    private final String accessKeySecret;

    /** The KMS's JSON answer; a refusal or an unreachable KMS is an illegal argument naming its answer. */
    public JsonNode call(String action, Map<String, String> params) {
        // A copy, so the caller's map is left unchanged.
        Map<String, String> query = new HashMap<>(params);
        query.put("Action", action);
        query.put("AccessKeyId", accessKeyId);
        query.put("SignatureMethod", "HMAC-SHA256");
        // The signature covers every parameter put in so far and is added only after it is
        // computed.
        query.put("Signature", KmsDigestUtils.generate(accessKeySecret, new KmsRequestMessage("POST", query),
                "HMAC-SHA256"));
        try {
            // All parameters travel in the query string; the POST has no body.
            HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(host + "?"
                    + KmsDigestUtils.buildUrlAndParam(query))).POST(HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new OcpException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "KMS " + host + ": " + response.body());
            }
            return JsonUtils.parseJsonString(response.body());
        } catch (IOException | IllegalArgumentException e) {
            throw new OcpException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "KMS " + host + ": " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before giving up.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
