package com.veldevel.ocp.server.profile;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.metadb.repo.iam.UserAccessKeyRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.server.OcpTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

import static org.hamcrest.Matchers.hasSize;

/** The signed-in user's own profile, password and access keys through ProfileController. */
class ProfileControllerTest extends OcpTestBase {

    @Autowired
    private UserAccessKeyRepository userAccessKeyRepository;

    private final List<UserEntity> users = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        users.forEach(user -> {
            userAccessKeyRepository.deleteAll(userAccessKeyRepository.findByUserIdOrderByIdAsc(user.getId()));
            userRepository.delete(user);
        });
    }

    private String newUser() {
        UserEntity user = saveLocalUser("profile-", "PROFILE");
        users.add(user);
        return user.getUsername();
    }

    @Test
    void whoAmIAndEditProfile() throws Exception {
        String username = newUser();
        MockHttpSession session = login(username, PASSWORD);
        mvc.perform(get("/api/v2/profiles/me").session(session)).andExpect(OK).andExpect(data("username", username))
                .andExpect(data("roles[0]", "PROFILE")).andExpect(jsonPath("$.data.password").doesNotExist());
        mvc.perform(put("/api/v2/profiles/me").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"email\":\"me@example.com\",\"description\":\"ops\"}")).andExpect(OK)
                .andExpect(data("email", "me@example.com")).andExpect(data("description", "ops"));
        mvc.perform(get("/api/v2/profiles/me").session(session)).andExpect(data("email", "me@example.com"));
        mvc.perform(put("/api/v2/profiles/me").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"email\":\"not-an-email\"}")).andExpect(BAD_REQUEST);
    }

    @Test
    void changePasswordChecksTheOldOneAndSignsOut() throws Exception {
        String username = newUser();
        MockHttpSession session = login(username, PASSWORD);
        String change = "/api/v2/profiles/me/changePassword";
        mvc.perform(put(change).session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"currentPassword\":\"wrong\",\"newPassword\":\"New@12345\"}"))
                .andExpect(BAD_REQUEST).andExpect(error("IAM_USER_PASSWORD_WRONG"));
        mvc.perform(put(change).session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"currentPassword\":\"" + PASSWORD + "\",\"newPassword\":\"New@12345\"}"))
                .andExpect(OK).andExpect(data("location", "/login"));
        mvc.perform(get("/api/v2/profiles/me").session(session)).andExpect(UNAUTHORIZED);
        mvc.perform(post("/api/v2/iam/login").param("username", username).param("password", PASSWORD))
                .andExpect(UNAUTHORIZED);
        login(username, "New@12345");
    }

    @Test
    void manageOwnAccessKeysOnly() throws Exception {
        MockHttpSession session = login(newUser(), PASSWORD);
        String created = text(mvc.perform(post("/api/v2/profiles/me/accessKeys").session(session))
                .andExpect(OK).andExpect(data("enabled", true))
                .andExpect(jsonPath("$.data.accessKeySecret").isNotEmpty()));
        long id = ((Number) JsonPath.read(created, "$.data.id")).longValue();
        String keys = "/api/v2/profiles/me/accessKeys";
        mvc.perform(get(keys).session(session)).andExpect(data("contents", hasSize(1)))
                .andExpect(jsonPath("$.data.contents[0].accessKeySecret").doesNotExist());
        mvc.perform(put(keys + "/" + id + "/disable").session(session)).andExpect(OK);
        mvc.perform(get(keys).session(session)).andExpect(data("contents[0].enabled", false));
        mvc.perform(put(keys + "/" + id + "/enable").session(session)).andExpect(OK);
        mvc.perform(get(keys).session(session)).andExpect(data("contents[0].enabled", true));

        MockHttpSession other = login(newUser(), PASSWORD);
        mvc.perform(put(keys + "/" + id + "/disable").session(other)).andExpect(NOT_FOUND)
                .andExpect(error("IAM_ACCESS_KEY_NOT_FOUND"));
        mvc.perform(delete(keys + "/" + id).session(other)).andExpect(NOT_FOUND);
        mvc.perform(get(keys).session(other)).andExpect(data("contents", hasSize(0)));

        mvc.perform(delete(keys + "/" + id).session(session)).andExpect(OK);
        mvc.perform(get(keys).session(session)).andExpect(data("contents", hasSize(0)));
    }
}
