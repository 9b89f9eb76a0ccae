package com.veldevel.ocp.server.credential;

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
import java.util.Base64;
import java.util.UUID;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;

import static com.veldevel.ocp.server.certificate.CertificateControllerTest.keyPair;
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
        long id = id(call(post("/api/v2/profiles/me/credentials"), "{\"name\":\"ssh-" + UUID.randomUUID()
                + "\",\"targetType\":\"HOST\",\"sshCredentialProperty\":" + sshProperty("passphrase", encrypted)
                + "}").andExpect(data("privateKeyAuth", false)), "$.data.id");
        call(post("/api/v2/profiles/me/credentials/batchValidate"), "{\"credentialIds\":[" + id + "]}")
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

        KeyPair pair = keyPair();
        Files.createDirectories(root.resolve(".ssh"));
        Files.writeString(root.resolve(".ssh/authorized_keys"), PublicKeyEntry.toString(pair.getPublic()) + "\n");
        String pem = ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(
                pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n").replaceAll("\r?\n", "\\\\n");
        validate(sshProperty("privateKey", pem)).andExpect(data("succeeded", true));
    }

    private ResultActions validate(String sshProperty) throws Exception {
        return call(post("/api/v2/profiles/me/credentials/validate"),
                "{\"targetType\":\"HOST\",\"sshCredentialProperty\":" + sshProperty + "}").andExpect(OK);
    }
}
