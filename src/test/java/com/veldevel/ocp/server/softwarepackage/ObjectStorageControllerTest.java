/*
 * Exercises the object storage endpoints through one bucket lifecycle and through their refusals.
 * bucketsAndObjects creates two buckets, updates and lists them, registers an external object by
 * size and checksum, and uploads a local one. It reads the upload back through both the object
 * path and /api/v2/files. It then shows that a bucket holding objects cannot be deleted until they
 * are removed. refusals covers a duplicate bucket, a missing checksum, unknown buckets and
 * objects, and an external object that has no content to download.
 */
package com.veldevel.ocp.server.softwarepackage;

import com.veldevel.ocp.server.OcpTestBase;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

/** Buckets and objects of the object store through the endpoints. */
class ObjectStorageControllerTest extends OcpTestBase {

    private static final String S = "/api/v2/object-storage";

    /**
     * Builds the bucket JSON by concatenation, so name and text must not contain quotes or
     * backslashes.
     */
    private static String bucket(String name, String text) {
        return "{\"name\":\"" + name + "\",\"description\":\"" + text + "\"}";
    }

    @Test
    void bucketsAndObjects() throws Exception {
        // Eight random characters keep runs apart, and b is derived from a so both stay unique.
        String a = "b" + UUID.randomUUID().toString().substring(0, 8);
        String b = a + "-2";
        call(post(S + "/buckets"), bucket(a, "1")).andExpect(data("name", a));
        call(post(S + "/buckets"), bucket(b, "2")).andExpect(OK);
        call(put(S + "/buckets/update"), bucket(a, "c")).andExpect(OK);
        call(get(S + "/buckets/" + a).param("type", "LOCAL")).andExpect(data("description", "c"));
        call(get(S + "/buckets")).andExpect(data("contents[*].name", hasItems(a, b)));

        // An external object is recorded from size and sha1 alone, with no content, and is flagged
        // external.
        call(put(S + "/external/" + a + "/e.tar"), "{\"size\":42,\"sha1\":\"abc\"}").andExpect(data("external", true));
        call(get(S + "/" + a + "/e.tar/metas")).andExpect(data("sha1", "abc"));

        MockMultipartFile file = new MockMultipartFile("file", "h.txt", "text/plain", "hello".getBytes());
        // The multipart upload stores real bytes under the file's original name h.txt, as the next
        // request's path shows.
        call(multipart(S + "/" + a + "/objects").file(file)).andExpect(data("external", false));
        // Size 5 is the byte length of hello; only a prefix of the sha256 is matched.
        call(get(S + "/" + a + "/h.txt/metas")).andExpect(data("size", 5)).andExpect(data("contentType", "text/plain"))
                .andExpect(data("sha256", startsWith("2cf24dba5fb0a30e")));
        call(get(S + "/" + a + "/h.txt")).andExpect(content().string("hello"));
        call(get("/api/v2/files/" + a + "/h.txt")).andExpect(content().string("hello"));

        // Refused with 400 while the bucket still holds objects, and the same call succeeds once
        // both objects are deleted.
        call(delete(S + "/buckets/" + a)).andExpect(BAD_REQUEST);
        call(delete(S + "/" + a + "/h.txt"));
        call(delete(S + "/" + a + "/e.tar"));
        call(get(S + "/" + a + "/h.txt/metas")).andExpect(NOT_FOUND);
        call(delete(S + "/buckets/" + a)).andExpect(OK);
        call(delete(S + "/buckets/" + b));
        call(get(S + "/buckets/" + a)).andExpect(NOT_FOUND);
    }

    @Test
    void refusals() throws Exception {
        String a = "r" + UUID.randomUUID().toString().substring(0, 8);
        call(post(S + "/buckets"), bucket(a, "x")).andExpect(OK);
        // The same name again is refused even with a different description.
        call(post(S + "/buckets"), bucket(a, "y")).andExpect(BAD_REQUEST).andExpect(error("COMMON_ILLEGAL_ARGUMENT"));
        // A size with no digest is refused, while the later call with sha256 and the earlier one
        // with sha1 both succeed.
        call(put(S + "/external/" + a + "/e.tar"), "{\"size\":1}").andExpect(BAD_REQUEST)
                .andExpect(error("FILE_PACKAGE_CHECKSUM_REQUIRED"));
        call(put(S + "/external/nobucket-" + a + "/e.tar"), "{\"size\":1,\"sha256\":\"f\"}").andExpect(NOT_FOUND);
        call(delete(S + "/buckets/nobucket-" + a)).andExpect(NOT_FOUND);
        call(get(S + "/" + a + "/none.txt/metas")).andExpect(NOT_FOUND)
                .andExpect(error("OBJECT_STORAGE_OBJECT_NOT_FOUND"));
        call(put(S + "/external/" + a + "/e.tar"), "{\"size\":1,\"sha256\":\"f\"}").andExpect(OK);
        // An external object has metadata but no content, so downloading it gives 404.
        call(get("/api/v2/files/" + a + "/e.tar")).andExpect(NOT_FOUND);
    }
}
