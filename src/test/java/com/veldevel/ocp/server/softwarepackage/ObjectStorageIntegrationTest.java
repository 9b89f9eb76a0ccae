/*
 * Tests the object storage integration endpoints. A filesystem endpoint in a temporary directory
 * is created, listed, updated, validated and deleted. An S3 endpoint is validated against a local
 * store stub that accepts one access key pair and one bucket. Validation takes either a stored
 * integration id, which uses the saved secret, or a full config in the body.
 */
package com.veldevel.ocp.server.softwarepackage;

import com.veldevel.ocp.server.OcpTestBase;
import com.veldevel.stubs.storage.ObjectStoreStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ObjectStorageIntegrationTest extends OcpTestBase {

    private static final String API = "/api/v2/integration/objectStorage";

    @Test
    void createListUpdateDeleteAndValidateLocalPath(@TempDir Path dir) throws Exception {
        String name = "nfs-" + UUID.randomUUID();
        long id = create(API, "{\"name\":\"" + name + "\",\"type\":\"NFS\",\"endpoint\":\"" + dir + "\"}");
        call(get(API).param("keyword", name)).andExpect(data("contents[0].endpoint", dir.toString()));
        call(put(API + "/" + id), "{\"description\":\"weekly\"}").andExpect(data("description", "weekly"));
        // Validating by id uses the stored configuration.
        call(post(API + "/validate"), "{\"id\":" + id + "}").andExpect(data("succeeded", true));
        // Validation must leave the directory empty.
        try (var files = Files.list(dir)) {
            assertEquals(0, files.count());
        }
        // A LOCAL endpoint pointing at a directory that does not exist is refused with
        // COMMON_ILLEGAL_ARGUMENT.
        call(post(API + "/validate"), "{\"type\":\"LOCAL\",\"endpoint\":\"" + dir.resolve("missing") + "\"}")
                .andExpect(BAD_REQUEST).andExpect(error("COMMON_ILLEGAL_ARGUMENT"));
        call(delete(API + "/" + id)).andExpect(OK);
        call(get(API)).andExpect(data("contents[*].name", not(hasItem(name))));
        // Deleting the same id again gives 404.
        call(delete(API + "/" + id)).andExpect(NOT_FOUND);
    }

    @Test
    void validateCloudStoreWithStoredSecretAndRefuseWrongSecret() throws Exception {
        // The stub accepts only AKID with right-secret and knows only the bucket backup;
        // try-with-resources closes it.
        try (ObjectStoreStub store = new ObjectStoreStub(0, "AKID", "right-secret", "backup")) {
            // The config string ends at the accessKeySecret key, so each request appends its own
            // secret value and closing brace.
            String config = "\"type\":\"S3\",\"endpoint\":\"" + store.getEndpoint()
                    + "\",\"bucket\":\"backup\",\"accessKeyId\":\"AKID\",\"accessKeySecret\":";
            // The create response must not echo the secret back.
            long id = id(call(post(API), "{\"name\":\"s3-" + UUID.randomUUID() + "\"," + config + "\"right-secret\"}")
                    .andExpect(jsonPath("$.data.accessKeySecret").doesNotExist()), "$.data.id");
            call(post(API + "/validate"), "{\"id\":" + id + "}").andExpect(data("succeeded", true));
            // The wrong secret is refused as 400, with the store's 403 carried in the message.
            call(post(API + "/validate"), "{" + config + "\"wrong\"}").andExpect(BAD_REQUEST)
                    .andExpect(error("COMMON_ILLEGAL_ARGUMENT"))
                    .andExpect(jsonPath("$.error.message", containsString("403")));
            // replace swaps the bucket for nobucket, and the store's 404 shows up in the message.
            call(post(API + "/validate"), "{" + config.replace("backup", "nobucket") + "\"right-secret\"}")
                    .andExpect(jsonPath("$.error.message", containsString("404")));
            call(delete(API + "/" + id)).andExpect(OK);
        }
    }
}
