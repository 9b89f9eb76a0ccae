/*
 * Drives the tag endpoints through a full lifecycle: create, keyword listing, get, update, binding
 * and unbinding resources, and delete. It also covers batch creation, create-and-tag, and the
 * refusal of duplicate and blank tags. Each test puts a random UUID in its key, so keyword
 * searches see only its own tags.
 */
package com.veldevel.ocp.server.tag;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.server.OcpTestBase;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;

class TagControllerTest extends OcpTestBase {

    /**
     * Key and value are spliced into the JSON text unescaped, so they must not contain quotes.
     * Requires 200 and returns $.data.id.
     */
    private long createTag(String key, String value) throws Exception {
        String json = text(call(post("/api/v2/tags"), "{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}")
                .andExpect(OK));
        return ((Number) JsonPath.read(json, "$.data.id")).longValue();
    }

    @Test
    void createListGetUpdateBindUnbindDelete() throws Exception {
        String key = "env-" + UUID.randomUUID();
        long id = createTag(key, "prod");
        call(get("/api/v2/tags").param("keyword", key)).andExpect(data("contents", hasSize(1)))
                .andExpect(data("contents[0].value", "prod"));
        call(get("/api/v2/tags/" + id)).andExpect(data("key", key));
        // The update sends the key again along with the new value and description; the response
        // carries the updated tag.
        call(put("/api/v2/tags/" + id), "{\"key\":\"" + key + "\",\"value\":\"test\",\"description\":\"d\"}")
                .andExpect(data("value", "test"));
        // tagResource takes a list of operations. Binding HOST ids 1 and 2 leaves the tag with two
        // resources.
        call(post("/api/v2/tags/" + id + "/tagResource"),
                "[{\"resourceType\":\"HOST\",\"resourceIds\":[1,2],\"operation\":\"BIND\"}]")
                .andExpect(data("resources", hasSize(2)));
        call(get("/api/v2/tags/listResources").param("tagId", String.valueOf(id)))
                .andExpect(data("contents[0].resources[*].resourceId", hasItem(2)));
        // Unbinding host 1 leaves only host 2, so resources reflects the net binding after each
        // call.
        call(post("/api/v2/tags/" + id + "/tagResource"),
                "[{\"resourceType\":\"HOST\",\"resourceIds\":[1],\"operation\":\"UNBIND\"}]")
                .andExpect(data("resources", hasSize(1)));
        call(delete("/api/v2/tags/" + id)).andExpect(OK);
        call(get("/api/v2/tags/" + id)).andExpect(NOT_FOUND);
    }

    @Test
    void batchCreateAndCreateAndTag() throws Exception {
        String key = "batch-" + UUID.randomUUID();
        // One key with two values makes two tags, so a duplicate needs both key and value to
        // repeat, as duplicateTagRefused shows.
        call(post("/api/v2/tags/batchCreate"), "[{\"key\":\"" + key + "\",\"value\":\"a\"},{\"key\":\"" + key
                + "\",\"value\":\"b\"}]").andExpect(data("contents", hasSize(2)));
        // createAndTag creates a third tag, value c, and binds it to OB_CLUSTER 7 in the same
        // call.
        call(post("/api/v2/tags/createAndTag"), "{\"key\":\"" + key + "\",\"value\":\"c\",\"resourceType\":"
                + "\"OB_CLUSTER\",\"resourceIds\":[7]}").andExpect(data("resources", hasSize(1)));
        // With page size 2, two rows are shown while totalElements counts all three; c, created
        // last, comes first.
        call(get("/api/v2/tags").param("keyword", key).param("size", "2")).andExpect(data("contents", hasSize(2)))
                .andExpect(data("page.totalElements", 3)).andExpect(data("contents[0].value", "c"));
    }

    @Test
    void duplicateTagRefused() throws Exception {
        String key = "dup-" + UUID.randomUUID();
        createTag(key, "v");
        call(post("/api/v2/tags"), "{\"key\":\"" + key + "\",\"value\":\"v\"}").andExpect(CONFLICT)
                .andExpect(error("TAG_ALREADY_EXISTS"));
    }

    @Test
    void invalidCreateRequestRefused() throws Exception {
        // A key made of a single space counts as blank and fails validation.
        call(post("/api/v2/tags"), "{\"key\":\" \",\"value\":\"v\"}").andExpect(BAD_REQUEST)
                .andExpect(error("COMMON_ILLEGAL_ARGUMENT"));
    }
}
