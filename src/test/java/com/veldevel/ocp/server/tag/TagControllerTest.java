package com.veldevel.ocp.server.tag;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.server.OcpTestBase;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class TagControllerTest extends OcpTestBase {

    private long createTag(String key, String value) throws Exception {
        String json = call(post("/api/v2/tags"), "{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}")
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return ((Number) JsonPath.read(json, "$.data.id")).longValue();
    }

    @Test
    void createListGetUpdateBindUnbindDelete() throws Exception {
        String key = "env-" + UUID.randomUUID();
        long id = createTag(key, "prod");
        call(get("/api/v2/tags").param("keyword", key), null).andExpect(jsonPath("$.data.contents", hasSize(1)))
                .andExpect(jsonPath("$.data.contents[0].value").value("prod"));
        call(get("/api/v2/tags/" + id), null).andExpect(jsonPath("$.data.key").value(key));
        call(put("/api/v2/tags/" + id), "{\"key\":\"" + key + "\",\"value\":\"test\",\"description\":\"d\"}")
                .andExpect(jsonPath("$.data.value").value("test"));
        call(post("/api/v2/tags/" + id + "/tagResource"),
                "[{\"resourceType\":\"HOST\",\"resourceIds\":[1,2],\"operation\":\"BIND\"}]")
                .andExpect(jsonPath("$.data.resources", hasSize(2)));
        call(get("/api/v2/tags/listResources").param("tagId", String.valueOf(id)), null)
                .andExpect(jsonPath("$.data.contents[0].resources[*].resourceId", hasItem(2)));
        call(post("/api/v2/tags/" + id + "/tagResource"),
                "[{\"resourceType\":\"HOST\",\"resourceIds\":[1],\"operation\":\"UNBIND\"}]")
                .andExpect(jsonPath("$.data.resources", hasSize(1)));
        call(delete("/api/v2/tags/" + id), null).andExpect(status().isOk());
        call(get("/api/v2/tags/" + id), null).andExpect(status().isNotFound());
    }

    @Test
    void batchCreateAndCreateAndTag() throws Exception {
        String key = "batch-" + UUID.randomUUID();
        call(post("/api/v2/tags/batchCreate"), "[{\"key\":\"" + key + "\",\"value\":\"a\"},{\"key\":\"" + key
                + "\",\"value\":\"b\"}]").andExpect(jsonPath("$.data.contents", hasSize(2)));
        call(post("/api/v2/tags/createAndTag"), "{\"key\":\"" + key + "\",\"value\":\"c\",\"resourceType\":"
                + "\"OB_CLUSTER\",\"resourceIds\":[7]}").andExpect(jsonPath("$.data.resources", hasSize(1)));
        call(get("/api/v2/tags").param("keyword", key).param("size", "2"), null)
                .andExpect(jsonPath("$.data.contents", hasSize(2)))
                .andExpect(jsonPath("$.data.page.totalElements").value(3))
                .andExpect(jsonPath("$.data.contents[0].value").value("c"));
    }

    @Test
    void duplicateTagRefused() throws Exception {
        String key = "dup-" + UUID.randomUUID();
        createTag(key, "v");
        call(post("/api/v2/tags"), "{\"key\":\"" + key + "\",\"value\":\"v\"}").andExpect(status().isConflict())
                .andExpect(jsonPath("$.error.code").value("TAG_ALREADY_EXISTS"));
    }

    @Test
    void invalidCreateRequestRefused() throws Exception {
        call(post("/api/v2/tags"), "{\"key\":\" \",\"value\":\"v\"}").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.code").value("COMMON_ILLEGAL_ARGUMENT"));
    }
}
