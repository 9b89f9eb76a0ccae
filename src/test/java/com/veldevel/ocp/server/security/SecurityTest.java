/*
 * Sign-in, sign-out, lockouts and permission checks through the real security chain. Each test
 * that counts failures uses its own client address, so lockouts from one test do not refuse
 * sign-ins in another. The helpers user, login, signIn, role and call come from OcpTestBase.
 */
package com.veldevel.ocp.server.security;

import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.security.acl.resourcesupplier.ResourceSupplierManager;
import com.veldevel.ocp.server.OcpTestBase;

import jakarta.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.authentication.TestingAuthenticationToken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

/** Local sign-in, sign-out, lockouts and permission checks through the real security chain. */
class SecurityTest extends OcpTestBase {

    @Autowired
    private ResourceSupplierManager resourceSupplierManager;

    /**
     * Makes a user who has only the PROFILE role and returns its name.
     */
    private String plainUser() {
        return user("sec-", "PROFILE").getUsername();
    }

    @Test
    void signInCallApiAndSignOut() throws Exception {
        MockHttpSession session = adminSession();
        call(session, get("/api/v2/tags"), null).andExpect(OK);
        // Logout answers with the sign-in page to go to, and the session no longer authenticates.
        call(session, post("/api/v2/iam/logout"), null).andExpect(OK).andExpect(data("location", "/login"));
        call(session, get("/api/v2/tags"), null).andExpect(UNAUTHORIZED);
    }

    @Test
    void signedOutGetsSignInPageOr401AndReturnsToPageAfterSignIn() throws Exception {
        // A signed-out API call gets 401 with an error body, while a page request is redirected to
        // /login instead.
        mvc.perform(get("/api/v2/tags")).andExpect(UNAUTHORIZED).andExpect(error("COMMON_UNAUTHORIZED"));
        // The redirect sets a callback cookie holding the page that was asked for.
        Cookie callback = mvc.perform(get("/some/page")).andExpect(redirectedUrl("/login"))
                .andExpect(cookie().exists("callback")).andReturn().getResponse().getCookie("callback");
        // Sending that cookie with the sign-in makes the response point back to the original page.
        mvc.perform(post("/api/v2/iam/login").param("username", ADMIN).param("password", ADMIN_PASSWORD)
                .cookie(callback)).andExpect(OK).andExpect(jsonPath("$.successful").value(true))
                .andExpect(data("location", "/some/page"));
    }

    @Test
    void wrongPasswordIsRefusedAndCountedForTheUser() throws Exception {
        String username = plainUser();
        signIn("10.9.0.1", username, "wrong").andExpect(UNAUTHORIZED).andExpect(error("IAM_LOGIN_FAILED"));
        // One wrong password leaves a count of 1 on the stored user.
        assertEquals(1, userRepository.findByUsername(username).orElseThrow().getFailedLoginAttempts());
    }

    @Test
    void userWithoutRoleIsRefusedByAdminAndHasPermit() throws Exception {
        MockHttpSession session = login(plainUser(), PASSWORD);
        // Without a role that permits it, deleting a tag is refused with COMMON_FORBIDDEN.
        call(session, delete("/api/v2/tags/1"), null).andExpect(FORBIDDEN)
                .andExpect(error("COMMON_FORBIDDEN"));
        call(session, get("/api/v2/audit/events/modules"), null).andExpect(FORBIDDEN);
        // The same request through the one-argument call succeeds, so the refusal above comes from
        // this user's lack of permission.
        call(get("/api/v2/audit/events/modules")).andExpect(OK);
    }

    @Test
    void repeatedFailuresLockTheClientOut() throws Exception {
        // Ten failures from one address, all for a user that does not exist.
        for (int i = 0; i < 10; i++) {
            signIn("10.9.0.2", "no-such-user", "wrong").andExpect(error("IAM_LOGIN_FAILED"));
        }
        // After that, even correct admin credentials from the same address are refused as a locked
        // client.
        signIn("10.9.0.2", ADMIN, ADMIN_PASSWORD).andExpect(UNAUTHORIZED)
                .andExpect(error("IAM_LOGIN_CLIENT_LOCKED"));
    }

    @Test
    void repeatedWrongPasswordsLockTheUser() throws Exception {
        String username = plainUser();
        // Five wrong passwords for one user, all from one address.
        for (int i = 0; i < 5; i++) {
            signIn("10.9.0.3", username, "wrong");
        }
        // The right password from a different address is still refused: the lock is on the user,
        // not the client.
        signIn("10.9.0.4", username, PASSWORD).andExpect(error("IAM_USER_LOCKED"));
    }

    @Test
    void permitOnOneResourceCoversOnlyThatResource() {
        // Grants CLUSTER:READ on resource 5 only.
        RoleEntity role = role("sec-", "CLUSTER", "READ", 5L);
        TestingAuthenticationToken user = new TestingAuthenticationToken("u", "p", role.getName());
        assertTrue(resourceSupplierManager.isPermitted(user, "CLUSTER:READ", 5L));
        // A null resource id is permitted when the role grants the permission on any resource.
        assertTrue(resourceSupplierManager.isPermitted(user, "CLUSTER:READ", null));
        assertFalse(resourceSupplierManager.isPermitted(user, "CLUSTER:READ", 6L));
        assertFalse(resourceSupplierManager.isPermitted(user, "CLUSTER:UPDATE", 5L));
    }
}
