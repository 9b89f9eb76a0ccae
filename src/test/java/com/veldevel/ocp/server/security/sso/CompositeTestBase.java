/*
 * Shared setup for the composite-mode SSO tests, with one provider stub per test class that is
 * started before all tests and stopped after them. The helpers register stub users and SSO
 * integration rows, recording each username and integration name they create. cleanUp deletes
 * those rows after every test, so each test starts without the previous one's data. The context
 * runs with composite auth and a 90-day password expiry, which the expired-password test depends
 * on.
 */
package com.veldevel.ocp.server.security.sso;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.security.entity.SsoIntegrationEntity;
import com.veldevel.ocp.security.model.Oauth2SsoParameter;
import com.veldevel.ocp.security.model.OidcSsoParameter;
import com.veldevel.ocp.security.model.SsoType;
import com.veldevel.ocp.security.repository.SsoIntegrationRepository;
import com.veldevel.ocp.server.OcpTestBase;
import com.veldevel.stubs.oauth2.OAuth2ProviderStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The composite mode's context with an identity provider stand-in; integrations and users are made per test. */
@SpringBootTest(properties = {"ocp.iam.auth=composite", "ocp.iam.password.expire-days=90"})
abstract class CompositeTestBase extends OcpTestBase {

    protected static final String CLIENT_ID = "ocp-client";
    protected static final String CLIENT_SECRET = "ocp-secret";

    // Static because a static @BeforeAll starts it; each idpUser call replaces its current user,
    // so a test must set the user before signing in.
    protected static OAuth2ProviderStub idp;

    @Autowired
    protected SsoIntegrationRepository ssoIntegrationRepository;

    // Names of integrations saved by save, deleted after each test.
    private final List<String> integrations = new ArrayList<>();
    // Protected so subclasses can add names of users they create themselves and get the same
    // cleanup.
    protected final List<String> usernames = new ArrayList<>();

    @BeforeAll
    static void startIdp() throws Exception {
        // Port 0 lets the stub pick a free port, which is why every URI is built from getIssuer;
        // the sub of nobody is only the user until idpUser sets one.
        idp = OAuth2ProviderStub.start("127.0.0.1", 0, CLIENT_ID, CLIENT_SECRET, Map.of("sub", "nobody"));
    }

    @AfterAll
    static void stopIdp() {
        idp.stop();
    }

    @AfterEach
    void cleanUp() {
        // Missing rows are skipped, since a recorded name may never have become a user, for
        // example after a test login.
        usernames.forEach(name -> userRepository.findByUsername(name).ifPresent(userRepository::delete));
        integrations.forEach(name -> ssoIntegrationRepository.findByName(name)
                .ifPresent(ssoIntegrationRepository::delete));
    }

    // A random username keeps tests apart; integration maps preferred_username, email and
    // department from these claims.
    protected String idpUser(String department) {
        String username = "sso-" + UUID.randomUUID();
        usernames.add(username);
        idp.setUser(Map.of("sub", username, "preferred_username", username, "email", username + "@example.com",
                "department", department));
        return username;
    }

    // Builds an OAuth2 or OIDC parameter with every endpoint pointing at the stub, serializes it
    // to JSON and saves it. OIDC also gets issuer and JWK set URIs and the openid, profile and
    // email scopes, while OAuth2 asks only for profile. A null defaultRoleNames or testLoginId is
    // stored as given.
    protected String integration(SsoType type, String defaultRoleNames, String clientSecret, String testLoginId) {
        Oauth2SsoParameter parameter = type == SsoType.OIDC ? new OidcSsoParameter() : new Oauth2SsoParameter();
        parameter.setClientId(CLIENT_ID);
        parameter.setClientSecret(clientSecret);
        parameter.setAuthorizationUri(idp.getIssuer() + "/authorize");
        parameter.setTokenUri(idp.getIssuer() + "/token");
        parameter.setUserInfoUri(idp.getIssuer() + "/userinfo");
        parameter.setUserNameAttribute("preferred_username");
        parameter.setEmailAttribute("email");
        parameter.setDepartmentAttribute("department");
        parameter.setScope(type == SsoType.OIDC ? Set.of("openid", "profile", "email") : Set.of("profile"));
        if (parameter instanceof OidcSsoParameter oidc) {
            oidc.setIssuerUri(idp.getIssuer());
            oidc.setJwkSetUri(idp.getIssuer() + "/jwks");
        }
        return save(type, JsonUtils.toJsonString(parameter), defaultRoleNames, testLoginId);
    }

    // The random it- name avoids clashes between tests and is what callers pass on as the
    // registration id.
    protected String save(SsoType type, String ssoParameter, String defaultRoleNames, String testLoginId) {
        SsoIntegrationEntity entity = new SsoIntegrationEntity();
        entity.setName("it-" + UUID.randomUUID());
        entity.setType(type);
        entity.setSsoParameter(ssoParameter);
        entity.setDefaultRoleNames(defaultRoleNames);
        entity.setTestLoginId(testLoginId);
        ssoIntegrationRepository.save(entity);
        integrations.add(entity.getName());
        return entity.getName();
    }
}
