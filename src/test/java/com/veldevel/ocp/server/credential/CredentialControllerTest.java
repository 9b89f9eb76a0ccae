package com.veldevel.ocp.server.credential;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.server.OcpTestBase;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.stubs.host.HostStub;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

/** The credential box: storage, validation, export and import, key rotation. */
class CredentialControllerTest extends OcpTestBase {

    private static final String M = "/api/v2/profiles/me/credentials";
    private static final String DB = "\"obJdbcCredentialProperty\":{\"clusterName\":\"c1\",\"tenantName\":\"sys\","
            + "\"username\":\"ocp\",\"password\":\"ocp\",\"targets\":[\"127.0.0.1:3306\"]}";

    @TempDir
    Path root;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private PropertyService propertyService;
    @Autowired
    private ObTenantRepository obTenantRepository;

    private long create(String name, String type, String property) throws Exception {
        return create(M, "{\"name\":\"" + name + "\",\"targetType\":\"" + type + "\"," + property + "}");
    }

    @Test
    void createListGetUpdateDeleteAndBatchDelete() throws Exception {
        String key = UUID.randomUUID().toString();
        long agent = create("agent-" + key, "AGENT", "\"agentCredentialProperty\":{\"username\":\"agent\","
                + "\"password\":\"p\",\"targets\":[\"127.0.1.9:21080\"]}");
        long db = create("db-" + key, "OB", DB);
        long keystore = create("ks-" + key, "KEYSTORE", "\"keystoreCredentialProperty\":{\"clusterName\":\"c1\","
                + "\"tenantName\":\"t1\",\"password\":\"k\"}");
        call(get(M).param("keyword", key)).andExpect(data("contents", hasSize(3)))
                .andExpect(data("contents[0].name", "ks-" + key));
        call(get(M).param("keyword", key).param("targetType", "OB")).andExpect(data("contents", hasSize(1)))
                .andExpect(data("contents[0].targets[0]", "127.0.0.1:3306"));
        call(get(M).param("keyword", key).param("size", "2")).andExpect(data("contents", hasSize(2)))
                .andExpect(data("page.totalElements", 3));
        call(get(M + "/" + db)).andExpect(data("username", "ocp"))
                .andExpect(jsonPath("$.data.obJdbcCredentialProperty").doesNotExist());
        call(patch(M + "/" + db), "{\"description\":\"d\",\"obJdbcCredentialProperty\":{\"password\":\"x\"}}")
                .andExpect(data("description", "d"));
        assertEquals("x", credentialService.acquireObPassword("c1", "sys", "ocp"));
        call(post(M), "{\"name\":\"db-" + key + "\",\"targetType\":\"OB\"," + DB + "}").andExpect(CONFLICT);
        call(post(M), "{\"name\":\"x" + key + "\",\"targetType\":\"OB\"," + DB.replace("1:", "1/?a=b:") + "}")
                .andExpect(BAD_REQUEST);
        call(delete(M + "/" + agent)).andExpect(OK);
        call(get(M + "/" + agent)).andExpect(NOT_FOUND);
        call(delete(M), "{\"credentialIds\":[" + db + "," + keystore + "]}").andExpect(OK);
        call(get(M).param("keyword", key)).andExpect(data("contents", hasSize(0)));
    }

    @Test
    void validateAgentAndDatabaseCredentials() throws Exception {
        try (HostStub hosts = HostStub.start(List.of("127.0.1.2"), 21080, 21022, root, "agent", "Agent@1",
                "root", "Ssh@1")) {
            String agent = "{\"targetType\":\"AGENT\",\"agentCredentialProperty\":{\"username\":\"agent\","
                    + "\"password\":\"%s\",\"targets\":[\"127.0.1.2:21080\"]}}";
            call(post(M + "/validate"), agent.formatted("Agent@1")).andExpect(data("succeeded", true));
            call(post(M + "/validate"), agent.formatted("bad")).andExpect(data("succeeded", false))
                    .andExpect(data("failedTargets['127.0.1.2:21080']", "the agent answered HTTP 401"));
        }
        call(post(M + "/validate"), "{\"targetType\":\"OB\"," + DB + "}").andExpect(data("succeeded", true));
        call(post(M + "/validate"), "{\"targetType\":\"OB\"," + DB.replace("\"password\":\"ocp\"",
                "\"password\":\"bad\"") + "}").andExpect(data("succeeded", false));
        call(post(M + "/validate"), "{\"targetType\":\"KEYSTORE\",\"keystoreCredentialProperty\":{\"clusterName\":"
                + "\"c\",\"tenantName\":\"t\",\"password\":\"k\"}}").andExpect(BAD_REQUEST)
                .andExpect(error("CREDENTIAL_VALIDATE_NOT_SUPPORTED"));
    }

    @Test
    void exportThenImportWithTheSecret() throws Exception {
        String name = "exp-" + UUID.randomUUID();
        long id = create(name, "OB", DB);
        byte[] file = call(post(M + "/export"), "{\"secret\":\"S3cret!\",\"credentialIds\":[" + id + "]}")
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"ocp_credentials.osf\""))
                .andReturn().getResponse().getContentAsByteArray();
        MockMultipartFile part = new MockMultipartFile("file", "ocp_credentials.osf", null, file);
        call(multipart(M + "/importPreCheck").file(part).param("secret", "wrong"))
                .andExpect(BAD_REQUEST).andExpect(error("CREDENTIAL_IMPORT_FILE_INVALID"));
        call(multipart(M + "/importPreCheck").file(part).param("secret", "S3cret!"))
                .andExpect(data("entries[0].passed", false))
                .andExpect(data("entries[0].message", startsWith("A credential named")));
        call(delete(M + "/" + id)).andExpect(OK);
        call(multipart(M + "/import").file(part).param("secret", "S3cret!").param("numbers", "1"))
                .andExpect(data("entries[0].passed", true)).andExpect(data("entries[0].name", name));
        long imported = id(call(get(M).param("keyword", name)), "$.data.contents[0].id");
        call(post(M + "/batchValidate"), "{\"credentialIds\":[" + imported + "]}")
                .andExpect(data("contents[0].succeeded", true));
    }

    @Test
    void rotatedKeyStillDecryptsStoredSecretsAndOnlyAdminMayRotate() throws Exception {
        long id = create("rot-" + UUID.randomUUID(), "OB", DB);
        String before = propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret-key");
        call(put("/api/v2/credentials/encryptSecretKey"), "{\"newSecretKey\":\"" + UUID.randomUUID() + "\"}")
                .andExpect(OK);
        assertNotEquals(before, propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret-key"));
        call(post(M + "/batchValidate"), "{\"credentialIds\":[" + id + "]}")
                .andExpect(data("contents[0].succeeded", true));
        MockHttpSession viewer = login(saveLocalUser("viewer", "VIEWER").getUsername(), PASSWORD);
        call(viewer, put("/api/v2/credentials/encryptSecretKey"), "{\"newSecretKey\":\"12345678\"}")
                .andExpect(FORBIDDEN);
    }

    @Test
    void listClusterTenantsWithSysAndFilters() throws Exception {
        long clusterId = System.nanoTime();
        for (String[] row : new String[][] {{"sys", "MYSQL", "NORMAL"}, {"t_ora", "ORACLE", "NORMAL"},
                {"t_ora2", "ORACLE", "CREATING"}}) {
            ObTenantEntity tenant = new ObTenantEntity();
            tenant.setObClusterId(clusterId);
            tenant.setName(row[0]);
            tenant.setMode(TenantMode.valueOf(row[1]));
            tenant.setStatus(TenantStatus.valueOf(row[2]));
            tenant.setLocked(false);
            tenant.setReadonly(false);
            obTenantRepository.save(tenant);
        }
        String path = "/api/v2/profiles/clusters/" + clusterId + "/tenants";
        call(get(path)).andExpect(data("contents", hasSize(3))).andExpect(data("contents[2].name", "sys"));
        call(get(path).param("mode", "ORACLE").param("status", "NORMAL").param("locked", "false"))
                .andExpect(data("contents", hasSize(1))).andExpect(data("contents[0].name", "t_ora"));
    }
}
