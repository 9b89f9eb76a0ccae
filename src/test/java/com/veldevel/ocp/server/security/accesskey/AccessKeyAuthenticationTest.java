/*
 * Calls the API with requests signed by a user access key. The key is created for a fresh user in
 * createUserAndKey through that user's session, and its id and secret are kept for signing.
 * signature builds the string to sign as method, Base64 MD5 of the body, content type, Date header
 * and resource, joined by newlines, then applies HMAC-SHA256 with the secret. The call overload
 * sends it as OCP-ACCESS-KEY id:signature with the same Date. The tests cover a good signature, a
 * bad one, a disabled key, what the signature covers, the algorithms and the date, and client
 * lockout after repeated failures.
 */
package com.veldevel.ocp.server.security.accesskey;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.metadb.repo.iam.UserAccessKeyRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.server.OcpTestBase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** API calls signed with a user access key (local mode). */
class AccessKeyAuthenticationTest extends OcpTestBase {

    /**
     * Both the Content-Type header and the content-type line of the string to sign, which must
     * match.
     */
    private static final String JSON = "application/json";

    @Autowired
    private UserAccessKeyRepository userAccessKeyRepository;

    private UserEntity user;
    private MockHttpSession session;
    private long keyId;
    private String accessKeyId;
    private String secret;

    /**
     * Runs before each test so every test has its own user and an enabled key.
     */
    @BeforeEach
    void createUserAndKey() throws Exception {
        user = saveLocalUser("ak-", "PROFILE");
        session = login(user.getUsername(), PASSWORD);
        // The key secret is only read from this creation response.
        String json = text(call(session, post("/api/v2/profiles/me/accessKeys"), null));
        keyId = ((Number) JsonPath.read(json, "$.data.id")).longValue();
        accessKeyId = JsonPath.read(json, "$.data.accessKeyId");
        secret = JsonPath.read(json, "$.data.accessKeySecret");
    }

    @AfterEach
    void cleanUp() {
        // Removes every key of the user before the user itself.
        userAccessKeyRepository.deleteAll(userAccessKeyRepository.findByUserIdOrderByIdAsc(user.getId()));
        userRepository.delete(user);
    }

    private static String now() {
        // RFC 1123 format in UTC, the form sent in the Date header and signed.
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    }

    /**
     * Returns the MAC as Base64. The key is the secret's UTF-8 bytes, so the same secret works
     * with HmacSHA256 and HmacSHA1.
     */
    private static String hmac(String algorithm, String key, String data) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static String md5(String body) throws Exception {
        // An empty body gives an empty digest line rather than the MD5 of zero bytes; every GET
        // here relies on this.
        return body.isEmpty() ? "" : Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)));
    }

    private String signature(String method, String body, String contentType, String date, String resource)
            throws Exception {
        // The field order is fixed; swapping any two fields gives a different signature.
        String stringToSign = String.join("\n", method, md5(body), contentType, date, resource);
        return hmac("HmacSHA256", secret, stringToSign);
    }

    private ResultActions call(MockHttpServletRequestBuilder request, String signature, String date) throws Exception {
        // The server reads the key id and signature from the Authorization header and the signed
        // date from Date.
        return mvc.perform(request.header("Authorization", "OCP-ACCESS-KEY " + accessKeyId + ":" + signature)
                .header("Date", date));
    }

    @Test
    void signedCallsGetInAsTheKeyUser() throws Exception {
        String date = now();
        call(get("/api/v2/profiles/me"), signature("GET", "", "", date, "/api/v2/profiles/me"), date)
                .andExpect(OK).andExpect(data("username", user.getUsername()));
        String body = "{\"description\":\"signed\"}";
        // A signed PUT with a JSON body runs as the key's user and applies the change.
        call(put("/api/v2/profiles/me").contentType(JSON).content(body),
                signature("PUT", body, JSON, date, "/api/v2/profiles/me"), date)
                .andExpect(OK).andExpect(data("description", "signed"));
    }

    @Test
    void wrongSignatureAndDisabledKeyAreRefused() throws Exception {
        String date = now();
        // Signing another resource path gives a signature that does not match this request.
        call(get("/api/v2/profiles/me"), signature("GET", "", "", date, "/api/v2/other"), date)
                .andExpect(UNAUTHORIZED).andExpect(error("IAM_ACCESS_KEY_AUTH_FAILED"));
        // Disables the key through the session of its owner.
        call(session, put("/api/v2/profiles/me/accessKeys/" + keyId + "/disable"), null).andExpect(OK);
        // A correct signature is refused once the key is disabled, and the message names the key.
        call(get("/api/v2/profiles/me"), signature("GET", "", "", date, "/api/v2/profiles/me"), date)
                .andExpect(UNAUTHORIZED)
                .andExpect(jsonPath("$.error.message").value("Access key authentication failed: access key "
                        + accessKeyId + " is disabled"));
    }

    @Test
    void signatureCoversBodyQueryAlgorithmAndDate() throws Exception {
        String date = now();
        String signedBody = "{\"description\":\"a\"}";
        // The body sent differs from the signed body, so the MD5 line no longer matches.
        call(put("/api/v2/profiles/me").contentType(JSON).content("{\"description\":\"b\"}"),
                signature("PUT", signedBody, JSON, date, "/api/v2/profiles/me"), date)
                .andExpect(UNAUTHORIZED);
        // The signed resource orders query parameters by name and percent-encodes values with %20
        // for a space, so the request's own order and spelling do not matter.
        String resource = "/api/v2/tags?includeRefs=false&keyword=a%20b";
        call(get("/api/v2/tags?keyword=a b&includeRefs=false"), signature("GET", "", "", date, resource), date)
                .andExpect(OK);
        // Changing a parameter value breaks the signature, so query values are covered too.
        call(get("/api/v2/tags?keyword=c&includeRefs=false"), signature("GET", "", "", date, resource), date)
                .andExpect(UNAUTHORIZED);

        String sha1 = hmac("HmacSHA1", secret, String.join("\n", "GET", "", "", date, "/api/v2/profiles/me"));
        // The X-OCP-Signature-Method header switches the server to HMAC-SHA1.
        call(get("/api/v2/profiles/me").header("X-OCP-Signature-Method", "HMAC-SHA1"), sha1, date).andExpect(OK);
        // An unknown method is refused with a message naming it.
        call(get("/api/v2/profiles/me").header("X-OCP-Signature-Method", "HMAC-MD5"), sha1, date)
                .andExpect(jsonPath("$.error.message").value(
                        "Access key authentication failed: unsupported signature method HMAC-MD5"));
        // A date an hour old is refused even with a correct signature.
        String old = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusHours(1));
        call(get("/api/v2/profiles/me"), signature("GET", "", "", old, "/api/v2/profiles/me"), old)
                .andExpect(UNAUTHORIZED);
    }

    @Test
    void failedAttemptsLockTheClientOut() throws Exception {
        String date = now();
        String good = signature("GET", "", "", date, "/api/v2/profiles/me");
        // Ten bad signatures from one address.
        for (int i = 0; i < 10; i++) {
            call(get("/api/v2/profiles/me").with(fromAddress()), "bad", date).andExpect(UNAUTHORIZED);
        }
        // The correct signature from that address is then refused as a locked client.
        call(get("/api/v2/profiles/me").with(fromAddress()), good, date).andExpect(error("IAM_LOGIN_CLIENT_LOCKED"));
    }

    private static RequestPostProcessor fromAddress() {
        // Sets a fixed remote address, so the failure count gathers under one client.
        return request -> {
            request.setRemoteAddr("10.9.1.1");
            return request;
        };
    }
}
