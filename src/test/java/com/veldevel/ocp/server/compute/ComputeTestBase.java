/*
 * Starts HostStub hosts at the given loopback addresses once per test class and stops them after
 * the class. Agent HTTP settings come from Spring properties and SSH settings are fixed constants.
 * Its helpers build the catalog rows, SSH credential and JSON bodies that host creation needs, and
 * they wait on asynchronous tasks through awaitTask with the admin session. startHosts must run
 * before any helper that reaches a host. hosts and root are static, so every test of a class
 * shares one set of hosts.
 */
package com.veldevel.ocp.server.compute;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.common.encrypt.OcpRSAUtils;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.server.OcpTestBase;
import com.veldevel.ocp.server.common.config.security.utils.SensitiveDataDecryptor;
import com.veldevel.stubs.host.HostStub;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.fail;

/** Stand-in hosts on 127.0.3.x started per class, and calls of the compute API as admin. */
public abstract class ComputeTestBase extends OcpTestBase {

    /**
     * The SSH port, user and password given to the hosts; credential() and the request bodies
     * reuse them so both sides agree.
     */
    protected static final int SSH_PORT = 23022;
    protected static final String SSH_USER = "hostadmin";
    protected static final String SSH_PASSWORD = "Host@Pass1";

    /**
     * Static because the hosts live for the whole class; each host's folder inside it is reached
     * through hosts.folder.
     */
    @TempDir
    protected static Path root;
    protected static HostStub hosts;

    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private SensitiveDataDecryptor sensitiveDataDecryptor;
    @Value("${ocp.agent.http.port}")
    private int agentPort;
    @Value("${ocp.agent.http.username}")
    private String agentUser;
    @Value("${ocp.agent.http.password}")
    private String agentPassword;

    /**
     * Starts the hosts only while hosts is null. Host rows already stored for these addresses are
     * deleted first, so creating or importing them again does not conflict.
     */
    protected void startHosts(String... addresses) throws Exception {
        if (hosts == null) {
            hostRepository.deleteAll(hostRepository.findByInnerIpAddressIn(List.of(addresses)));
            hosts = HostStub.start(List.of(addresses), agentPort, SSH_PORT, root, agentUser, agentPassword,
                    SSH_USER, SSH_PASSWORD);
        }
    }

    /**
     * Closing the hosts and clearing the static field lets the next test class start its own
     * addresses.
     */
    @AfterAll
    static void stopHosts() {
        if (hosts != null) {
            hosts.close();
            hosts = null;
        }
    }

    /** Runs the request's task and waits until it succeeds. */
    protected void task(MockHttpServletRequestBuilder request, String body) throws Exception {
        // The request must answer with a single task id at $.data.id; waitTask fails the test on
        // any final status other than SUCCESSFUL.
        waitTask(id(call(request, body), "$.data.id"), "SUCCESSFUL");
    }

    protected void task(MockHttpServletRequestBuilder request) throws Exception {
        // Same, with no request body.
        task(request, null);
    }

    /**
     * Creates a fresh region, an IDC in it and a host type, all under one random name, and returns
     * them as {idcId, hostTypeId}.
     */
    protected long[] idcAndType() throws Exception {
        String name = UUID.randomUUID().toString();
        long region = create("/api/v2/compute/regions", "{\"name\":\"r-" + name + "\"}");
        long idc = create("/api/v2/compute/idcs", "{\"name\":\"i-" + name + "\",\"regionId\":" + region + "}");
        return new long[] {idc, create("/api/v2/compute/hostTypes", "{\"name\":\"t-" + name + "\"}")};
    }

    protected long credential() throws Exception {
        // The SSH password is RSA-encrypted with the server's sensitive-data public key and sent
        // as the credential's passphrase.
        String password = OcpRSAUtils.encrypt(sensitiveDataDecryptor.getSensitiveDataPublicKey().getPublicKey(),
                SSH_PASSWORD);
        return create("/api/v2/profiles/me/credentials", "{\"name\":\"ssh-" + UUID.randomUUID()
                + "\",\"targetType\":\"HOST\",\"sshCredentialProperty\":{\"username\":\"" + SSH_USER
                + "\",\"passphrase\":\"" + password + "\",\"targets\":[]}}");
    }

    /**
     * For addresses "a" and "b" the list reads ["a","b"]. The body has a single closing brace, at
     * its end, which callers rely on when they add fields with replace("}", ...).
     */
    protected String batchCreateBody(long[] idcAndType, long credential, String... addresses) {
        return "{\"innerIpAddressList\":[\"" + String.join("\",\"", addresses) + "\"],\"sshPort\":" + SSH_PORT
                + ",\"credentialId\":" + credential + ",\"idcId\":" + idcAndType[0] + ",\"typeId\":" + idcAndType[1]
                + "}";
    }

    /**
     * Same shape for one address, and it too ends in its only closing brace.
     */
    protected String importBody(String address, long[] idcAndType, long credential) {
        return "{\"innerIpAddress\":\"" + address + "\",\"sshPort\":" + SSH_PORT + ",\"credentialId\":" + credential
                + ",\"idcId\":" + idcAndType[0] + ",\"typeId\":" + idcAndType[1] + "}";
    }

    protected long addHost(String address) throws Exception {
        // The batchCreate answer holds task ids, not host ids, so after the install task succeeds
        // the new host id is looked up by address.
        long task = id(call(post("/api/v2/compute/hosts/batchCreate"),
                batchCreateBody(idcAndType(), credential(), address)), "$.data.contents[0].id");
        waitTask(task, "SUCCESSFUL");
        return id(call(get("/api/v2/compute/hosts").param("keyword", address)), "$.data.contents[0].id");
    }

    protected String waitTask(long taskId, String expected) throws Exception {
        // awaitTask returns the task's final JSON; a status other than expected fails with the
        // whole JSON, and otherwise the JSON is returned for further checks.
        String json = awaitTask(adminSession(), taskId);
        if (!expected.equals(JsonPath.read(json, "$.data.status"))) {
            fail("task " + taskId + " ended " + JsonPath.read(json, "$.data.status") + ": " + json);
        }
        return json;
    }
}
