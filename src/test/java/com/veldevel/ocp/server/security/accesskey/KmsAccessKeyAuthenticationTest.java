/*
 * Calls the API with requests signed in KMS form, as query parameters, by a fixed key id. The
 * per-key secret is derived from that id and the server's secret-key property, which setSecret
 * writes before each test and clearSecret empties after. A good signature runs as the internal
 * user with the ADMIN role. A bad one, or one made while the property is empty, gets 400 with the
 * KMS error body.
 */
package com.veldevel.ocp.server.security.accesskey;

import com.veldevel.ocp.core.metadb.repo.property.PropertyEntity;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.KmsKeyUtils;
import com.veldevel.ocp.server.OcpTestBase;
import com.veldevel.ocp.server.common.config.security.accesskey.KmsDigestUtils;
import com.veldevel.ocp.server.common.config.security.accesskey.KmsRequestMessage;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.startsWith;

/** API calls signed with a KMS key. */
class KmsAccessKeyAuthenticationTest extends OcpTestBase {

    /**
     * Property holding the server-side secret that KMS signing keys are derived from.
     */
    private static final String SECRET_KEY_PROPERTY = "ocp.kms.tde.encrypt.secret-key";
    /**
     * Key id sent with each request; it is also an input when the signing key is derived.
     */
    private static final String ACCESS_KEY_ID = "kms-cluster-1";

    @Autowired
    private PropertyService propertyService;

    private PropertyEntity property;

    @BeforeEach
    void setSecret() {
        property = propertyService.safeGetByKey(SECRET_KEY_PROPERTY).orElseThrow();
        // Updates the stored value and the running configuration, so the next request sees it.
        propertyService.innerUpdateAndRefreshRunningProperty(property.getId(), "kms-test-secret");
    }

    @AfterEach
    void clearSecret() {
        // Leaves the property empty after each test.
        propertyService.innerUpdateAndRefreshRunningProperty(property.getId(), "");
    }

    private static String sign(Map<String, String> params, String algorithm) {
        // Derives the signing key the same way the server does from the key id and the secret set
        // in setSecret.
        String sk = KmsKeyUtils.generateKmsSK(ACCESS_KEY_ID, "kms-test-secret");
        // Signs the GET method and the given parameters. The parameters must equal the ones sent,
        // other than the key id and signature.
        return KmsDigestUtils.generate(sk, new KmsRequestMessage("GET", params), algorithm);
    }

    @Test
    void signedCallRunsAsTheInternalUser() throws Exception {
        // SignatureMethod is both sent and included in the signed parameters.
        String sha256 = sign(Map.of("RequestId", "req-1", "SignatureMethod", "HMAC-SHA256"), "HMAC-SHA256");
        mvc.perform(get("/api/v2/profiles/me").param("AccessKeyId", ACCESS_KEY_ID).param("RequestId", "req-1")
                .param("SignatureMethod", "HMAC-SHA256").param("Signature", sha256))
                .andExpect(OK).andExpect(data("username", "ocp_internal")).andExpect(data("roles[0]", "ADMIN"));
        // Without a SignatureMethod parameter the server verifies with HMAC-SHA1.
        String sha1 = sign(Map.of("RequestId", "req-2"), "HMAC-SHA1");
        // ObSignatureKey and ObSignature are accepted in place of AccessKeyId and Signature.
        mvc.perform(get("/api/v2/profiles/me").param("ObSignatureKey", ACCESS_KEY_ID).param("RequestId", "req-2")
                .param("ObSignature", sha1)).andExpect(OK);
    }

    @Test
    void wrongSignatureGets400WithTheKmsError() throws Exception {
        // Signed over RequestId other while req-3 is sent, so verification fails.
        mvc.perform(get("/api/v2/profiles/me").param("AccessKeyId", ACCESS_KEY_ID).param("RequestId", "req-3")
                .param("Signature", sign(Map.of("RequestId", "other"), "HMAC-SHA1")))
                .andExpect(BAD_REQUEST).andExpect(jsonPath("$.successful").value(false))
                .andExpect(jsonPath("$.status").value(400)).andExpect(jsonPath("$.requestId").value("req-3"))
                .andExpect(jsonPath("$.message").value(startsWith("The request signature we calculated")));
        // With the secret emptied, the server cannot derive the key at all and reports that
        // instead of a signature mismatch.
        propertyService.innerUpdateAndRefreshRunningProperty(property.getId(), "");
        mvc.perform(get("/api/v2/profiles/me").param("AccessKeyId", ACCESS_KEY_ID).param("Signature", "x"))
                .andExpect(BAD_REQUEST)
                .andExpect(jsonPath("$.message").value("OCP internal error: Failed to retrieve KMS secretKey"));
    }
}
