/*
 * Signs in as freshly made local users with role PROFILE and drives /api/v2/profiles/me: reading
 * and editing the profile, changing the password, and creating, listing, disabling, enabling and
 * deleting access keys. Users made by newUser are kept in a list, and after each test their access
 * keys are deleted, then the user row. The key test signs in a second user to show that one user's
 * key cannot be reached by another.
 */
package com.veldevel.ocp.server.profile;

import com.veldevel.ocp.core.metadb.repo.iam.UserAccessKeyRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.server.OcpTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

import static org.hamcrest.Matchers.hasSize;

/** The signed-in user's own profile, password and access keys through ProfileController. */
class ProfileControllerTest extends OcpTestBase {

    @Autowired
    private UserAccessKeyRepository userAccessKeyRepository;

    /**
     * Filled by newUser and walked by cleanUp, so each user made in a test is removed afterwards.
     */
    private final List<UserEntity> users = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        users.forEach(user -> {
            // A user's keys are removed before the user row they were looked up by.
            userAccessKeyRepository.deleteAll(userAccessKeyRepository.findByUserIdOrderByIdAsc(user.getId()));
            userRepository.delete(user);
        });
    }

    private String newUser() {
        // The user is saved with the base class PASSWORD, which the tests then sign in with.
        UserEntity user = saveLocalUser("profile-", "PROFILE");
        users.add(user);
        return user.getUsername();
    }

    @Test
    void whoAmIAndEditProfile() throws Exception {
        String username = newUser();
        MockHttpSession session = login(username, PASSWORD);
        // The profile must leave the password field out entirely.
        call(session, get("/api/v2/profiles/me"), null).andExpect(OK).andExpect(data("username", username))
                .andExpect(data("roles[0]", "PROFILE")).andExpect(jsonPath("$.data.password").doesNotExist());
        call(session, put("/api/v2/profiles/me"), "{\"email\":\"me@example.com\",\"description\":\"ops\"}")
                .andExpect(OK).andExpect(data("email", "me@example.com")).andExpect(data("description", "ops"));
        call(session, get("/api/v2/profiles/me"), null).andExpect(data("email", "me@example.com"));
        // An email that is not an address is refused with 400.
        call(session, put("/api/v2/profiles/me"), "{\"email\":\"not-an-email\"}").andExpect(BAD_REQUEST);
    }

    @Test
    void changePasswordChecksTheOldOneAndSignsOut() throws Exception {
        String username = newUser();
        MockHttpSession session = login(username, PASSWORD);
        String change = "/api/v2/profiles/me/changePassword";
        // A wrong current password gives 400 with IAM_USER_PASSWORD_WRONG.
        call(session, put(change), "{\"currentPassword\":\"wrong\",\"newPassword\":\"New@12345\"}")
                .andExpect(BAD_REQUEST).andExpect(error("IAM_USER_PASSWORD_WRONG"));
        // A successful change points the client to /login and ends the session, so the next read
        // on it gets 401.
        call(session, put(change), "{\"currentPassword\":\"" + PASSWORD + "\",\"newPassword\":\"New@12345\"}")
                .andExpect(OK).andExpect(data("location", "/login"));
        call(session, get("/api/v2/profiles/me"), null).andExpect(UNAUTHORIZED);
        // A fresh sign-in with the old password is refused; the new one is then used to sign in.
        signIn("10.9.2.1", username, PASSWORD).andExpect(UNAUTHORIZED);
        login(username, "New@12345");
    }

    @Test
    void manageOwnAccessKeysOnly() throws Exception {
        MockHttpSession session = login(newUser(), PASSWORD);
        // The secret is returned only on creation; the list below must leave it out.
        long id = id(call(session, post("/api/v2/profiles/me/accessKeys"), null).andExpect(data("enabled", true))
                .andExpect(jsonPath("$.data.accessKeySecret").isNotEmpty()), "$.data.id");
        String keys = "/api/v2/profiles/me/accessKeys";
        call(session, get(keys), null).andExpect(data("contents", hasSize(1)))
                .andExpect(jsonPath("$.data.contents[0].accessKeySecret").doesNotExist());
        call(session, put(keys + "/" + id + "/disable"), null).andExpect(OK);
        call(session, get(keys), null).andExpect(data("contents[0].enabled", false));
        call(session, put(keys + "/" + id + "/enable"), null).andExpect(OK);
        call(session, get(keys), null).andExpect(data("contents[0].enabled", true));

        // A second user's disable and delete on the first user's key id answer 404, with
        // IAM_ACCESS_KEY_NOT_FOUND, and that user's own list is empty.
        MockHttpSession other = login(newUser(), PASSWORD);
        call(other, put(keys + "/" + id + "/disable"), null).andExpect(NOT_FOUND)
                .andExpect(error("IAM_ACCESS_KEY_NOT_FOUND"));
        call(other, delete(keys + "/" + id), null).andExpect(NOT_FOUND);
        call(other, get(keys), null).andExpect(data("contents", hasSize(0)));

        // The owner can still delete the key, leaving the list empty.
        call(session, delete(keys + "/" + id), null).andExpect(OK);
        call(session, get(keys), null).andExpect(data("contents", hasSize(0)));
    }
}
