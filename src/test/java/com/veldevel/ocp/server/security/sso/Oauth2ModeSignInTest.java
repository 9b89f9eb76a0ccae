/*
 * Checks the standalone oauth2 auth mode, where a single client registration comes from properties
 * rather than from integration rows. The test runs a full sign-in through the provider stub and
 * checks user creation with the configured department field and default role. It then checks that
 * logout redirects to the provider's logout URI and ends the local session. The stub is started in
 * the @DynamicPropertySource method so its random port can feed the provider URIs, and CSRF
 * protection is on, so the logout POST carries a token.
 */
package com.veldevel.ocp.server.security.sso;

import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.stubs.oauth2.OAuth2ProviderStub;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Fixed registration settings; the URIs that depend on the stub's port are added in provider
 * instead, and default-role-names=VIEWER is what the role assertion expects.
 */
@SpringBootTest(properties = {"ocp.iam.auth=oauth2", "ocp.iam.csrf.enabled=true",
        "ocp.auth.oauth2.registration.client-id=ocp-client", "ocp.auth.oauth2.registration.client-secret=ocp-secret",
        "ocp.auth.oauth2.registration.client-authentication-method=client_secret_basic",
        "ocp.auth.oauth2.registration.authorization-grant-type=authorization_code",
        "ocp.auth.oauth2.registration.redirect-uri={baseUrl}/login/oauth2/code/{registrationId}",
        "ocp.auth.oauth2.registration.scope=openid,profile,email",
        "ocp.auth.oauth2.provider.user-info-authentication-method=header",
        "ocp.auth.oauth2.provider.user-name-attribute=preferred_username", "ocp.auth.oauth2.custom.email-field=email",
        "ocp.auth.oauth2.custom.department-field=department", "ocp.auth.oauth2.custom.default-role-names=VIEWER"})
@AutoConfigureMockMvc
class Oauth2ModeSignInTest {

    // Assigned in the static provider method, so it is static too, and stopped after all tests.
    private static OAuth2ProviderStub idp;

    @Autowired
    private MockMvc mvc;
    @Autowired
    private UserRepository userRepository;

    // JUnit makes a new instance per test by default, so each test gets its own random name for
    // cleanUp.
    private final String username = "oauth2-" + UUID.randomUUID();

    @DynamicPropertySource
    static void provider(DynamicPropertyRegistry registry) throws Exception {
        // Starts the stub and registers its issuer-based URIs as context properties; the suppliers
        // read getIssuer only when the properties are resolved.
        idp = OAuth2ProviderStub.start("127.0.0.1", 0, "ocp-client", "ocp-secret", Map.of("sub", "nobody"));
        registry.add("ocp.auth.oauth2.provider.authorization-uri", () -> idp.getIssuer() + "/authorize");
        registry.add("ocp.auth.oauth2.provider.token-uri", () -> idp.getIssuer() + "/token");
        registry.add("ocp.auth.oauth2.provider.user-info-uri", () -> idp.getIssuer() + "/userinfo");
        registry.add("ocp.auth.oauth2.provider.jwk-set-uri", () -> idp.getIssuer() + "/jwks");
        registry.add("ocp.auth.oauth2.provider.issuer-uri", () -> idp.getIssuer());
        registry.add("ocp.auth.oauth2.custom.logout-uri", () -> idp.getIssuer() + "/logout");
    }

    @AfterAll
    static void stopIdp() {
        idp.stop();
    }

    @AfterEach
    void cleanUp() {
        userRepository.findByUsername(username).ifPresent(userRepository::delete);
    }

    @Test
    void signInThroughTheProviderAndSignOutThroughItsLogoutUri() throws Exception {
        // The claims the stub returns; department dba is checked against the department-field
        // mapping below.
        idp.setUser(Map.of("sub", username, "preferred_username", username, "email", username + "@example.com",
                "department", "dba"));
        MockHttpSession session = new MockHttpSession();
        // Signs in with registration id ocp, and the tags call after it proves the session is
        // authenticated.
        SsoBrowser.signIn(mvc, session, "ocp").andExpect(redirectedUrl("/"));
        mvc.perform(get("/api/v2/tags").session(session)).andExpect(status().isOk());
        UserEntity user = userRepository.findByUsername(username).orElseThrow();
        assertEquals("dba", user.getDepartment());
        assertEquals(List.of("VIEWER"), user.getRoles().stream().map(RoleEntity::getName).toList());

        // Logout must redirect to the configured logout URI on the stub, and the redirect is
        // captured so it can be followed over real HTTP.
        String logoutUri = mvc.perform(post("/api/v2/iam/logout").session(session).with(csrf()))
                .andExpect(redirectedUrl(idp.getIssuer() + "/logout")).andReturn().getResponse().getRedirectedUrl();
        // The stub runs outside MockMvc, so a real HTTP client follows the redirect, and 200 means
        // the stub accepted it.
        assertEquals(200, SsoBrowser.fetch(logoutUri).statusCode());
        // After logout the same session is refused with 401.
        mvc.perform(get("/api/v2/tags").session(session)).andExpect(status().isUnauthorized());
    }
}
