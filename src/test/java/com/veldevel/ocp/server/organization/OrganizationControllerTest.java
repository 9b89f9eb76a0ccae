/*
 * Tests the organization API: create, list, update and delete, user membership, resource binding
 * and sharing, and what a non-admin may read or change. Each organization can be reached by
 * numeric id or by external id, and most steps use both routes on the same organization. Each test
 * makes its own organizations with random external ids, so the tests don't depend on one another.
 */
package com.veldevel.ocp.server.organization;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.server.OcpTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;

class OrganizationControllerTest extends OcpTestBase {

    private static final String API = "/api/v2/organization";

    /**
     * Posts a one-element array and returns the id of the first created organization, named "org-"
     * plus the external id.
     */
    private long createOrganization(String externalId) throws Exception {
        return id(call(post(API), "[{\"name\":\"org-" + externalId + "\",\"externalId\":\"" + externalId + "\"}]"),
                "$.data.contents[0].id");
    }

    /**
     * ("OB_CLUSTER", 5, 6) gives
     * [{"resourceType":"OB_CLUSTER","resourceId":5},{"resourceType":"OB_CLUSTER","resourceId":6}];
     * with no ids it gives "[]".
     */
    private static String resources(String type, long... ids) {
        List<String> items = new ArrayList<>();
        for (long id : ids) {
            items.add("{\"resourceType\":\"" + type + "\",\"resourceId\":" + id + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    /**
     * Returns only the role's name, which user then takes to give a new user that role.
     */
    private String role(String action, Long organizationId) {
        return role("org-", "ORGANIZATION", action, organizationId).getName();
    }

    /**
     * Draws from 2^32 = 4294967296 up to Long.MAX_VALUE so that repeated runs bind distinct ids;
     * no cluster or host with that id is created.
     */
    private static long randomId() {
        return ThreadLocalRandom.current().nextLong(1L << 32, Long.MAX_VALUE);
    }

    @Test
    void createListUpdateDelete() throws Exception {
        String ext = UUID.randomUUID().toString();
        long id = createOrganization(ext);
        // The organization with id 10000000, named default, is expected to exist alongside the new
        // one.
        call(get(API)).andExpect(data("contents[?(@.id == 10000000)].name", "default"))
                .andExpect(data("contents[?(@.id == " + id + ")].externalId", ext));
        // Patching only the name keeps the externalId.
        call(patch(API + "/" + id), "{\"name\":\"renamed\"}").andExpect(data("name", "renamed"))
                .andExpect(data("externalId", ext));
        call(patch(API + "/external/" + ext), "{\"name\":\"again\"}").andExpect(data("id", id));
        // A name that is only blank is rejected with BAD_REQUEST.
        call(patch(API + "/" + id), "{\"name\":\" \"}").andExpect(BAD_REQUEST);
        // The external id must be unique: a second organization with the same one gets CONFLICT.
        call(post(API), "[{\"name\":\"dup\",\"externalId\":\"" + ext + "\"}]").andExpect(CONFLICT)
                .andExpect(error("ORGANIZATION_ALREADY_EXISTS"));
        call(delete(API + "/" + id)).andExpect(OK);
        // Once the organization is deleted, its sub-resources give ORGANIZATION_NOT_FOUND.
        call(get(API + "/" + id + "/resource")).andExpect(NOT_FOUND)
                .andExpect(error("ORGANIZATION_NOT_FOUND"));
        String ext2 = UUID.randomUUID().toString();
        createOrganization(ext2);
        call(delete(API + "/external/" + ext2)).andExpect(OK);
        call(get(API + "/external/" + ext2 + "/user")).andExpect(NOT_FOUND);
    }

    @Test
    void usersJoinMoveAndLeave() throws Exception {
        String ext = UUID.randomUUID().toString();
        long first = createOrganization(UUID.randomUUID().toString());
        long second = createOrganization(ext);
        long userId = user("org-", "PROFILE").getId();
        call(post(API + "/" + first + "/user"), "{\"userId\":" + userId + "}").andExpect(OK);
        // JSON numbers this small are read back as Integer, so the id is cast to int for the
        // match.
        call(get(API + "/" + first + "/user")).andExpect(data("contents", contains((int) userId)));
        // Adding the user to the second organization moves it, so the first one lists no users
        // afterwards.
        call(post(API + "/external/" + ext + "/user"), "{\"userId\":" + userId + "}").andExpect(OK);
        call(get(API + "/" + first + "/user")).andExpect(data("contents", empty()));
        call(get(API + "/external/" + ext + "/user")).andExpect(data("contents", hasSize(1)));
        // Removing the user from the organization it already left still returns OK, and the second
        // organization keeps the user.
        call(delete(API + "/" + first + "/user/" + userId)).andExpect(OK);
        call(get(API + "/" + second + "/user")).andExpect(data("contents", hasSize(1)));
        call(delete(API + "/external/" + ext + "/user/" + userId)).andExpect(OK);
        call(get(API + "/" + second + "/user")).andExpect(data("contents", empty()));
        // Adding an unknown user id gives NOT_FOUND.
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
        // Resources added through either route appear in one list: one cluster plus one host makes
        // 2.
        call(get(API + "/" + id + "/resource")).andExpect(data("contents", hasSize(2)));
        call(get(API + "/external/" + ext + "/resource")).andExpect(data("contents", hasSize(2)));
        call(get(API + "/" + id + "/resource/OB_CLUSTER"))
                .andExpect(data("contents[*].resourceId", contains(cluster)));
        call(get(API + "/external/" + ext + "/resource/COMPUTE_HOST"))
                .andExpect(data("contents[*].resourceId", contains(host)));
        // Each resource is removed through a different route, and afterwards the list is empty.
        call(delete(API + "/" + id + "/resource/OB_CLUSTER/" + cluster)).andExpect(OK);
        call(delete(API + "/external/" + ext + "/resource/COMPUTE_HOST/" + host)).andExpect(OK);
        call(get(API + "/" + id + "/resource")).andExpect(data("contents", empty()));
    }

    @Test
    void sharedResourceIsListedByBothAndOnlyTheHolderMayShareOrAddIt() throws Exception {
        long holder = createOrganization(UUID.randomUUID().toString());
        long other = createOrganization(UUID.randomUUID().toString());
        long third = createOrganization(UUID.randomUUID().toString());
        long cluster = randomId();
        call(post(API + "/" + holder + "/resource"), resources("OB_CLUSTER", cluster)).andExpect(OK);
        // A resource bound to one organization can't be bound to another; the second bind gets
        // CONFLICT.
        call(post(API + "/" + other + "/resource"), resources("OB_CLUSTER", cluster)).andExpect(CONFLICT)
                .andExpect(error("ORGANIZATION_RESOURCE_ALREADY_BOUND"));
        String share = "{\"targetOrganizationIds\":[" + third + "],\"resources\":" + resources("OB_CLUSTER", cluster)
                + "}";
        // Only the holder may share a resource, so a share by the other organization is refused.
        call(post(API + "/" + other + "/shareResources"), share).andExpect(BAD_REQUEST)
                .andExpect(error("ORGANIZATION_RESOURCE_NOT_BOUND"));
        // Puts the other organization in front of the third, e.g. "[3" becomes "[2,3", so one call
        // shares with both.
        call(post(API + "/" + holder + "/shareResources"), share.replace("[" + third, "[" + other + "," + third))
                .andExpect(OK);
        call(get(API + "/" + other + "/resource/OB_CLUSTER"))
                .andExpect(data("contents[*].resourceId", contains(cluster)));
        call(get(API + "/" + third + "/resource")).andExpect(data("contents", hasSize(1)));
        // Sharing adds to the targets' lists and leaves the holder's own list at one entry.
        call(get(API + "/" + holder + "/resource")).andExpect(data("contents", hasSize(1)));
    }

    @Test
    void nonAdminReadsOnlyPermittedOrganizationsAndChangesNothing() throws Exception {
        String ext = UUID.randomUUID().toString();
        long permitted = createOrganization(ext);
        long other = createOrganization(UUID.randomUUID().toString());
        // The reader gets READ on the permitted organization only.
        UserEntity reader = user("org-", role("READ", permitted));
        MockHttpSession session = login(reader.getUsername(), PASSWORD);
        call(session, get(API + "/" + permitted + "/resource"), null).andExpect(OK);
        call(session, get(API + "/" + permitted + "/user"), null).andExpect(OK);
        call(session, get(API + "/" + other + "/resource"), null).andExpect(FORBIDDEN)
                .andExpect(error("COMMON_FORBIDDEN"));
        // Listing all organizations is forbidden even with READ on one of them.
        call(session, get(API), null).andExpect(FORBIDDEN);
        // The external-id route is forbidden to the reader even for the organization it may read
        // by id.
        call(session, get(API + "/external/" + ext + "/resource"), null).andExpect(FORBIDDEN);
        call(session, post(API), "[{\"name\":\"x\"}]").andExpect(FORBIDDEN);
        call(session, delete(API + "/" + permitted), null).andExpect(FORBIDDEN);
        call(session, post(API + "/external/" + ext + "/user"), "{\"userId\":" + reader.getId() + "}")
                .andExpect(FORBIDDEN);
        // A role with UPDATE and no organization id lets the user add itself through the external
        // route, while the READ role could not.
        UserEntity updater = user("org-", role("UPDATE", null));
        call(login(updater.getUsername(), PASSWORD), post(API + "/external/" + ext + "/user"),
                "{\"userId\":" + updater.getId() + "}").andExpect(OK);
        // The check uses the admin session, and intValue matches the Integer form that JSON gives
        // small numbers.
        call(get(API + "/" + permitted + "/user")).andExpect(data("contents", hasItem(updater.getId().intValue())));
    }
}
