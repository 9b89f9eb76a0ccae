package com.veldevel.ocp.server.credential;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.common.encrypt.OcpRSAUtils;
import com.veldevel.ocp.compute.host.ExecutorPropertiesBuilder;
import com.veldevel.ocp.compute.host.RemoteExecutor;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.host.model.ExecuteResult;
import com.veldevel.ocp.server.OcpTestBase;
import com.veldevel.ocp.server.common.config.security.utils.SensitiveDataDecryptor;
import com.veldevel.stubs.host.SshHostServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.UUID;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SSH credentials against the host stand-in on 127.0.1.1, and the SSH layer that hosts are reached by. */
class CredentialSshTest extends OcpTestBase {

    static final String HOST = "127.0.1.1";
    static final String USER = "ocpadmin";
    static final String PASSWORD = "Ssh@Pass1";

    @TempDir
    static Path root;
    static SshHostServer host;

    @Autowired
    private SensitiveDataDecryptor sensitiveDataDecryptor;
    @Autowired
    private ExecutorPropertiesBuilder executorPropertiesBuilder;
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @BeforeAll
    static void startHost() throws Exception {
        host = SshHostServer.start(HOST, 0, root, USER, PASSWORD);
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.stop();
    }

    static String target() {
        return HOST + ":" + host.getPort();
    }

    private String sshProperty(String secretField, String secret) {
        return "{\"username\":\"" + USER + "\",\"" + secretField + "\":\"" + secret + "\",\"targets\":[\""
                + target() + "\"]}";
    }

    @Test
    void createSshCredentialValidateItAndRunCommands() throws Exception {
        String encrypted = OcpRSAUtils.encrypt(sensitiveDataDecryptor.getSensitiveDataPublicKey().getPublicKey(),
                PASSWORD);
        String json = text(mvc.perform(post("/api/v2/profiles/me/credentials").session(adminSession())
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"ssh-" + UUID.randomUUID()
                        + "\",\"targetType\":\"HOST\",\"sshCredentialProperty\":" + sshProperty("passphrase",
                                encrypted) + "}")).andExpect(OK).andExpect(data("privateKeyAuth", false)));
        long id = ((Number) JsonPath.read(json, "$.data.id")).longValue();
        mvc.perform(post("/api/v2/profiles/me/credentials/batchValidate").session(adminSession())
                .contentType(MediaType.APPLICATION_JSON).content("{\"credentialIds\":[" + id + "]}"))
                .andExpect(data("contents[0].succeeded", true));

        try (RemoteExecutor executor = remoteExecutorFactory.create(
                executorPropertiesBuilder.build(HOST, host.getPort(), id))) {
            ExecuteResult result = executor.execute("echo hi > f && cat f && echo $HOME; echo oops >&2; exit 3");
            assertEquals(3, result.getExitCode());
            assertEquals("hi\n" + root + "\n", result.getOutput());
            assertEquals("oops\n", result.getError());
        }
        assertTrue(Files.exists(root.resolve("f")));
    }

    @Test
    void wrongPasswordFailsAndKeySignInWorks() throws Exception {
        validate(sshProperty("passphrase", "wrong")).andExpect(data("succeeded", false))
                .andExpect(jsonPath("$.data.failedTargets['" + target() + "']").exists());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Files.createDirectories(root.resolve(".ssh"));
        Files.writeString(root.resolve(".ssh/authorized_keys"), PublicKeyEntry.toString(pair.getPublic()) + "\n");
        String pem = ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
                pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n").replaceAll("\r?\n", "\\\\n");
        validate(sshProperty("privateKey", pem)).andExpect(data("succeeded", true));
    }

    private org.springframework.test.web.servlet.ResultActions validate(String sshProperty) throws Exception {
        return mvc.perform(post("/api/v2/profiles/me/credentials/validate").session(adminSession())
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"targetType\":\"HOST\",\"sshCredentialProperty\":" + sshProperty + "}")).andExpect(OK);
    }
}
