/*
 * Drives composite-mode sign-ins end to end through MockMvc: form login, OAuth2 and OIDC sign-ins
 * against the provider stub via SsoBrowser, test logins keyed by a testLoginId, and local password
 * rules. Each SSO test first sets a user on the stub with idpUser and saves an integration with
 * integration. The integration's returned name is then passed to SsoBrowser.signIn as the
 * registration id. Users made by localUser join the shared usernames list, so the base class
 * deletes them after each test together with the SSO users and integrations.
 */
package com.veldevel.ocp.server.security.sso;

import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.security.model.SsoType;

import jakarta.servlet.http.Cookie;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

/** The composite mode through its real chain. */
class CompositeSignInTest extends CompositeTestBase {

    /**
     * A leftover testLoginId cookie rides along with an ordinary form login, and the response must
     * both report success with location "/" and expire that cookie with max age 0.
     */
    @Test
    void formLoginWorksAsInLocalModeAndEndsAPendingTestLogin() throws Exception {
        mvc.perform(post("/api/v2/iam/login").param("username", "admin").param("password", "Admin@123")
                        .cookie(new Cookie("testLoginId", "left-over"))).andExpect(OK).andExpect(data("location", "/"))
                .andExpect(cookie().maxAge("testLoginId", 0));
    }

    @Test
    void oauth2LoginCreatesTheUserWithMappedRolesOnceAndReusesIt() throws Exception {
        // OAuth2 integration with VIEWER as its default role names; idpUser on the next line sets
        // the claims the stub will answer with.
        String integration = integration(SsoType.OAuth2, "VIEWER", CLIENT_SECRET, null);
        String username = idpUser("dev");
        MockHttpSession session = new MockHttpSession();
        // The first sign-in creates the user, and the tags call then proves the session holds the
        // login.
        SsoBrowser.signIn(mvc, session, integration).andExpect(redirectedUrl("/"));
        call(session, get("/api/v2/tags"), null).andExpect(OK);

        UserEntity user = userRepository.findByUsername(username).orElseThrow();
        assertEquals("OAuth2", user.getOrigin());
        assertEquals(username + "@example.com", user.getEmail());
        assertEquals("dev", user.getDepartment());
        // The roles equal exactly the integration's default role names, here the single VIEWER.
        assertEquals(List.of("VIEWER"), user.getRoles().stream().map(RoleEntity::getName).toList());

        // A second sign-in in a fresh session must find the same row, so the id stays the same
        // instead of a second user being created.
        SsoBrowser.signIn(mvc, new MockHttpSession(), integration).andExpect(redirectedUrl("/"));
        assertEquals(user.getId(), userRepository.findByUsername(username).orElseThrow().getId());
    }

    @Test
    void oidcLoginCreatesTheUserWithProfileByDefault() throws Exception {
        // No default role names, so the created user is expected to get only PROFILE.
        String integration = integration(SsoType.OIDC, null, CLIENT_SECRET, null);
        String username = idpUser("ops");
        MockHttpSession session = new MockHttpSession();
        SsoBrowser.signIn(mvc, session, integration).andExpect(redirectedUrl("/"));
        call(session, get("/api/v2/tags"), null).andExpect(OK);

        UserEntity user = userRepository.findByUsername(username).orElseThrow();
        assertEquals("ops", user.getDepartment());
        assertEquals(List.of("PROFILE"), user.getRoles().stream().map(RoleEntity::getName).toList());
    }

    @Test
    void testLoginAnswersTestLoginOkOrTestLoginFailed() throws Exception {
        // The stub needs a current user even for a test login, and the name is still recorded for
        // cleanup.
        idpUser("qa");
        String testId = UUID.randomUUID().toString();
        // An integration carrying a testLoginId makes the callback answer 200 with TestLoginOk in
        // the body instead of redirecting, and the testLoginId cookie is cleared.
        SsoBrowser.signIn(mvc, new MockHttpSession(), integration(SsoType.OIDC, null, CLIENT_SECRET, testId))
                .andExpect(OK).andExpect(jsonPath("$.data").value("TestLoginOk"))
                .andExpect(cookie().maxAge("testLoginId", 0));

        // The secret differs from the CLIENT_SECRET the stub was started with, so the sign-in
        // cannot complete and the callback answers 401 with TestLoginFailed.
        String wrongSecret = integration(SsoType.OAuth2, null, "wrong-secret", UUID.randomUUID().toString());
        SsoBrowser.signIn(mvc, new MockHttpSession(), wrongSecret)
                .andExpect(UNAUTHORIZED).andExpect(jsonPath("$.data").value("TestLoginFailed"));
    }

    @Test
    void wrongPasswordIsRefusedAndAnExpiredPasswordHoldsTheApiBack() throws Exception {
        // A current password change time with a wrong password is refused with IAM_LOGIN_FAILED.
        signIn("10.9.1.1", localUser(OffsetDateTime.now()), "wrong").andExpect(UNAUTHORIZED)
                .andExpect(error("IAM_LOGIN_FAILED"));
        // 91 days exceeds the base class's expire-days=90, so the password counts as expired:
        // sign-in itself answers OK, but the API then refuses that session with 403
        // IAM_PASSWORD_EXPIRED.
        String expired = localUser(OffsetDateTime.now().minusDays(91));
        // getSession(false) returns the session created by the sign-in request, so the next call
        // reuses that login.
        MockHttpSession session = (MockHttpSession) signIn("10.9.1.3", expired, PASSWORD)
                .andExpect(OK).andReturn().getRequest().getSession(false);
        call(session, get("/api/v2/tags"), null).andExpect(FORBIDDEN)
                .andExpect(error("IAM_PASSWORD_EXPIRED"));
    }

    /**
     * Creates a local user with PROFILE and sets its last password change time, saving again so
     * the time is stored; the name joins usernames so cleanUp deletes it.
     */
    private String localUser(OffsetDateTime lastPasswordChangeTime) {
        UserEntity user = saveLocalUser("local-", "PROFILE");
        user.setLastPasswordChangeTime(lastPasswordChangeTime);
        userRepository.save(user);
        usernames.add(user.getUsername());
        return user.getUsername();
    }
}
