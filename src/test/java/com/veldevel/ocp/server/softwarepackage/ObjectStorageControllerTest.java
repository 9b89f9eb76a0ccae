package com.veldevel.ocp.server.softwarepackage;

import com.veldevel.ocp.server.OcpTestBase;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** Buckets and objects of the object store through the endpoints. */
class ObjectStorageControllerTest extends OcpTestBase {

    private static final String S = "/api/v2/object-storage";

    private static String bucket(String name, String text) {
        return "{\"name\":\"" + name + "\",\"description\":\"" + text + "\"}";
    }

    @Test
    void bucketsAndObjects() throws Exception {
        String a = "b" + UUID.randomUUID().toString().substring(0, 8);
        String b = a + "-2";
        call(post(S + "/buckets"), bucket(a, "1")).andExpect(jsonPath("$.data.name").value(a));
        call(post(S + "/buckets"), bucket(b, "2")).andExpect(status().isOk());
        call(put(S + "/buckets/update"), bucket(a, "c")).andExpect(status().isOk());
        call(get(S + "/buckets/" + a).param("type", "LOCAL"), null).andExpect(jsonPath("$.data.description")
                .value("c"));
        call(get(S + "/buckets"), null).andExpect(jsonPath("$.data.contents[*].name", hasItems(a, b)));

        call(put(S + "/external/" + a + "/e.tar"), "{\"size\":42,\"sha1\":\"abc\"}")
                .andExpect(jsonPath("$.data.external").value(true));
        call(get(S + "/" + a + "/e.tar/metas"), null).andExpect(jsonPath("$.data.sha1").value("abc"));

        MockMultipartFile file = new MockMultipartFile("file", "h.txt", "text/plain", "hello".getBytes());
        call(multipart(S + "/" + a + "/objects").file(file), null).andExpect(jsonPath("$.data.external").value(false));
        call(get(S + "/" + a + "/h.txt/metas"), null).andExpect(jsonPath("$.data.size").value(5))
                .andExpect(jsonPath("$.data.contentType").value("text/plain"))
                .andExpect(jsonPath("$.data.sha256").value(startsWith("2cf24dba5fb0a30e")));
        call(get(S + "/" + a + "/h.txt"), null).andExpect(content().string("hello"));
        call(get("/api/v2/files/" + a + "/h.txt"), null).andExpect(content().string("hello"));

        call(delete(S + "/buckets/" + a), null).andExpect(status().isBadRequest());
        call(delete(S + "/" + a + "/h.txt"), null);
        call(delete(S + "/" + a + "/e.tar"), null);
        call(get(S + "/" + a + "/h.txt/metas"), null).andExpect(status().isNotFound());
        call(delete(S + "/buckets/" + a), null).andExpect(status().isOk());
        call(delete(S + "/buckets/" + b), null);
        call(get(S + "/buckets/" + a), null).andExpect(status().isNotFound());
    }

    @Test
    void refusals() throws Exception {
        String a = "r" + UUID.randomUUID().toString().substring(0, 8);
        call(post(S + "/buckets"), bucket(a, "x")).andExpect(status().isOk());
        call(post(S + "/buckets"), bucket(a, "y")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.code").value("COMMON_ILLEGAL_ARGUMENT"));
        call(put(S + "/external/" + a + "/e.tar"), "{\"size\":1}").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error.code").value("FILE_PACKAGE_CHECKSUM_REQUIRED"));
        call(put(S + "/external/nobucket-" + a + "/e.tar"), "{\"size\":1,\"sha256\":\"f\"}")
                .andExpect(status().isNotFound());
        call(delete(S + "/buckets/nobucket-" + a), null).andExpect(status().isNotFound());
        call(get(S + "/" + a + "/none.txt/metas"), null).andExpect(status().isNotFound())
                .andExpect(jsonPath("$.error.code").value("OBJECT_STORAGE_OBJECT_NOT_FOUND"));
        call(put(S + "/external/" + a + "/e.tar"), "{\"size\":1,\"sha256\":\"f\"}").andExpect(status().isOk());
        call(get("/api/v2/files/" + a + "/e.tar"), null).andExpect(status().isNotFound());
    }
}
