package com.veldevel.ocp.server.organization;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.server.OcpTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class OrganizationControllerTest extends OcpTestBase {

    private static final String API = "/api/v2/organization";

    private MockHttpSession admin;

    @BeforeEach
    void signIn() throws Exception {
        admin = adminSession();
    }

    private ResultActions call(MockHttpSession session, MockHttpServletRequestBuilder request, String body)
            throws Exception {
        return mvc.perform(body == null ? request.session(session)
                : request.session(session).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @Override
    protected ResultActions call(MockHttpServletRequestBuilder request, String body) throws Exception {
        return call(admin, request, body);
    }

    private long createOrganization(String externalId) throws Exception {
        String json = text(call(post(API),
                "[{\"name\":\"org-" + externalId + "\",\"externalId\":\"" + externalId + "\"}]")
                .andExpect(OK));
        return ((Number) JsonPath.read(json, "$.data.contents[0].id")).longValue();
    }

    private static String resources(String type, long... ids) {
        List<String> items = new ArrayList<>();
        for (long id : ids) {
            items.add("{\"resourceType\":\"" + type + "\",\"resourceId\":" + id + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    private UserEntity user(String... roleNames) {
        UserEntity user = saveLocalUser("org-", roleNames);
        createdRows.add(user);
        return user;
    }

    private String role(String action, Long organizationId) {
        return role("org-", "ORGANIZATION", action, organizationId).getName();
    }

    private static long randomId() {
        return ThreadLocalRandom.current().nextLong(1L << 32, Long.MAX_VALUE);
    }

    @Test
    void createListUpdateDelete() throws Exception {
        String ext = UUID.randomUUID().toString();
        long id = createOrganization(ext);
        call(get(API), null).andExpect(jsonPath("$.data.contents[?(@.id == 10000000)].name").value("default"))
                .andExpect(jsonPath("$.data.contents[?(@.id == " + id + ")].externalId").value(ext));
        call(patch(API + "/" + id), "{\"name\":\"renamed\"}").andExpect(jsonPath("$.data.name").value("renamed"))
                .andExpect(jsonPath("$.data.externalId").value(ext));
        call(patch(API + "/external/" + ext), "{\"name\":\"again\"}").andExpect(jsonPath("$.data.id").value(id));
        call(patch(API + "/" + id), "{\"name\":\" \"}").andExpect(BAD_REQUEST);
        call(post(API), "[{\"name\":\"dup\",\"externalId\":\"" + ext + "\"}]").andExpect(status().isConflict())
                .andExpect(jsonPath("$.error.code").value("ORGANIZATION_ALREADY_EXISTS"));
        call(delete(API + "/" + id), null).andExpect(OK);
        call(get(API + "/" + id + "/resource"), null).andExpect(NOT_FOUND)
                .andExpect(jsonPath("$.error.code").value("ORGANIZATION_NOT_FOUND"));
        String ext2 = UUID.randomUUID().toString();
        createOrganization(ext2);
        call(delete(API + "/external/" + ext2), null).andExpect(OK);
        call(get(API + "/external/" + ext2 + "/user"), null).andExpect(NOT_FOUND);
    }

    @Test
    void usersJoinMoveAndLeave() throws Exception {
        String ext = UUID.randomUUID().toString();
        long first = createOrganization(UUID.randomUUID().toString());
        long second = createOrganization(ext);
        long userId = user("PROFILE").getId();
        call(post(API + "/" + first + "/user"), "{\"userId\":" + userId + "}").andExpect(OK);
        call(get(API + "/" + first + "/user"), null).andExpect(jsonPath("$.data.contents", contains((int) userId)));
        call(post(API + "/external/" + ext + "/user"), "{\"userId\":" + userId + "}").andExpect(OK);
        call(get(API + "/" + first + "/user"), null).andExpect(jsonPath("$.data.contents", empty()));
        call(get(API + "/external/" + ext + "/user"), null).andExpect(jsonPath("$.data.contents", hasSize(1)));
        call(delete(API + "/" + first + "/user/" + userId), null).andExpect(OK);
        call(get(API + "/" + second + "/user"), null).andExpect(jsonPath("$.data.contents", hasSize(1)));
        call(delete(API + "/external/" + ext + "/user/" + userId), null).andExpect(OK);
        call(get(API + "/" + second + "/user"), null).andExpect(jsonPath("$.data.contents", empty()));
        call(post(API + "/" + first + "/user"), "{\"userId\":-1}").andExpect(NOT_FOUND);
    }

    @Test
    void resourcesAddListRemove() throws Exception {
        String ext = UUID.randomUUID().toString();
        long id = createOrganization(ext);
        long cluster = randomId();
        long host = randomId();
        call(post(API + "/" + id + "/resource"), resources("OB_CLUSTER", cluster)).andExpect(OK);
        call(post(API + "/external/" + ext + "/resource"), resources("COMPUTE_HOST", host)).andExpect(OK);
        call(get(API + "/" + id + "/resource"), null).andExpect(jsonPath("$.data.contents", hasSize(2)));
        call(get(API + "/external/" + ext + "/resource"), null).andExpect(jsonPath("$.data.contents", hasSize(2)));
        call(get(API + "/" + id + "/resource/OB_CLUSTER"), null)
                .andExpect(jsonPath("$.data.contents[*].resourceId", contains(cluster)));
        call(get(API + "/external/" + ext + "/resource/COMPUTE_HOST"), null)
                .andExpect(jsonPath("$.data.contents[*].resourceId", contains(host)));
        call(delete(API + "/" + id + "/resource/OB_CLUSTER/" + cluster), null).andExpect(OK);
        call(delete(API + "/external/" + ext + "/resource/COMPUTE_HOST/" + host), null).andExpect(OK);
        call(get(API + "/" + id + "/resource"), null).andExpect(jsonPath("$.data.contents", empty()));
    }

    @Test
    void sharedResourceIsListedByBothAndOnlyTheHolderMayShareOrAddIt() throws Exception {
        long holder = createOrganization(UUID.randomUUID().toString());
        long other = createOrganization(UUID.randomUUID().toString());
        long third = createOrganization(UUID.randomUUID().toString());
        long cluster = randomId();
        call(post(API + "/" + holder + "/resource"), resources("OB_CLUSTER", cluster)).andExpect(OK);
        call(post(API + "/" + other + "/resource"), resources("OB_CLUSTER", cluster)).andExpect(status().isConflict())
                .andExpect(jsonPath("$.error.code").value("ORGANIZATION_RESOURCE_ALREADY_BOUND"));
        String share = "{\"targetOrganizationIds\":[" + third + "],\"resources\":" + resources("OB_CLUSTER", cluster)
                + "}";
        call(post(API + "/" + other + "/shareResources"), share).andExpect(BAD_REQUEST)
                .andExpect(jsonPath("$.error.code").value("ORGANIZATION_RESOURCE_NOT_BOUND"));
        call(post(API + "/" + holder + "/shareResources"), share.replace("[" + third, "[" + other + "," + third))
                .andExpect(OK);
        call(get(API + "/" + other + "/resource/OB_CLUSTER"), null)
                .andExpect(jsonPath("$.data.contents[*].resourceId", contains(cluster)));
        call(get(API + "/" + third + "/resource"), null).andExpect(jsonPath("$.data.contents", hasSize(1)));
        call(get(API + "/" + holder + "/resource"), null).andExpect(jsonPath("$.data.contents", hasSize(1)));
    }

    @Test
    void nonAdminReadsOnlyPermittedOrganizationsAndChangesNothing() throws Exception {
        String ext = UUID.randomUUID().toString();
        long permitted = createOrganization(ext);
        long other = createOrganization(UUID.randomUUID().toString());
        UserEntity reader = user();
        reader.setRoles(roleRepository.findByNameIn(List.of(role("READ", permitted))));
        userRepository.save(reader);
        MockHttpSession session = login(reader.getUsername(), PASSWORD);
        call(session, get(API + "/" + permitted + "/resource"), null).andExpect(OK);
        call(session, get(API + "/" + permitted + "/user"), null).andExpect(OK);
        call(session, get(API + "/" + other + "/resource"), null).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.error.code").value("COMMON_FORBIDDEN"));
        call(session, get(API), null).andExpect(status().isForbidden());
        call(session, get(API + "/external/" + ext + "/resource"), null).andExpect(status().isForbidden());
        call(session, post(API), "[{\"name\":\"x\"}]").andExpect(status().isForbidden());
        call(session, delete(API + "/" + permitted), null).andExpect(status().isForbidden());
        call(session, post(API + "/external/" + ext + "/user"), "{\"userId\":" + reader.getId() + "}")
                .andExpect(status().isForbidden());
        UserEntity updater = user();
        updater.setRoles(roleRepository.findByNameIn(List.of(role("UPDATE", null))));
        userRepository.save(updater);
        call(login(updater.getUsername(), PASSWORD), post(API + "/external/" + ext + "/user"),
                "{\"userId\":" + updater.getId() + "}").andExpect(OK);
        call(get(API + "/" + permitted + "/user"), null).andExpect(jsonPath("$.data.contents", hasItem(
                updater.getId().intValue())));
    }
}
