/*
 * Checks cluster operations on one cluster that the first test creates, with zone z1 on H1 and
 * zone z2 on H2 and H3 kept free. The tests must run in Order because they share the static
 * cluster id and URL. Arbitration is added on H3 and replaced with H1. H1's arbitration service is
 * then stopped through the host agent so that the check job reports it and the auto-replace job
 * moves arbitration back to H3. Later tests turn SSL on and off and compare the wallet key file,
 * have the cluster refuse a license, rotate an object storage credential and check proxy links.
 * Jobs are built with new and run directly.
 */
package com.veldevel.ocp.server.cluster;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObArbitrationServiceRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.obops.internal.arbitration.job.CheckAllArbitrationServiceJob;
import com.veldevel.ocp.obops.internal.arbitration.job.CheckArbitrationAutoReplaceStatusJob;
import com.veldevel.ocp.obops.internal.arbitration.job.CheckArbitrationServiceGroupJob;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.job.CheckCertificateExpiredJob;
import com.veldevel.ocp.service.job.CheckClusterLicenseExpiredJob;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import static com.veldevel.ocp.server.certificate.CertificateControllerTest.group;
import static com.veldevel.ocp.server.certificate.CertificateControllerTest.keyPair;
import static com.veldevel.ocp.server.certificate.CertificateControllerTest.pem;
import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** ObClusterController's operations on a two-zone cluster of stand-in hosts. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterOperationsTest extends ClusterTestBase {

    private static final String H1 = "127.0.22.1";
    private static final String H2 = "127.0.22.2";
    private static final String H3 = "127.0.22.3";
    /**
     * Id of the cluster created in the first test; later tests need it.
     */
    private static long cluster;
    /**
     * Base URL of that cluster.
     */
    private static String c;

    @Autowired
    private ObArbitrationServiceRepository arbitrationRepository;
    @Autowired
    private ObServerRepository serverRepository;
    @Autowired
    private HostAgentClient agentClient;

    @Test
    @Order(1)
    void arbitrationAddReplaceAutoReplaceRemove() throws Exception {
        List<Long> hosts = hostIds(H1, H2, H3);
        // Clears all arbitration records so that the prechecks below see only this test's
        // arbitration services.
        arbitrationRepository.deleteAll();
        // Two zones with one server each, both on port 2881.
        cluster = createCluster("ops" + UUID.randomUUID().toString().substring(0, 8), 2881,
                Map.of("z1", List.of(hosts.get(0)), "z2", List.of(hosts.get(1))), Map.of());
        c = C + "/" + cluster;
        // A host id with no host behind it fails the precheck with a message that names it.
        call(post(C + "/batchAddArbitrationPreCheck"), "{\"clusterIds\":[" + cluster + "],\"hostId\":987654,"
                + "\"port\":4000}").andExpect(data("passed", false))
                .andExpect(data("failedReasons[0]", "host 987654 does not exist"));
        call(post(c + "/addArbitration"), arbitration(hosts.get(2))).andExpect(OK);
        new CheckArbitrationServiceGroupJob().run();
        // Splices the arbitration JSON after the cluster list, giving
        // {"clusterIds":[id],"hostId":h3,"port":4000}; the cluster now already uses H3:4000.
        call(post(C + "/batchAddArbitrationPreCheck"), "{\"clusterIds\":[" + cluster + "]," + arbitration(
                hosts.get(2)).substring(1))
                .andExpect(data("failedReasons[0]", containsString("already has arbitration service " + H3 + ":4000")));

        task(post(c + "/replaceArbitration"), arbitration(hosts.get(0)));
        assertEquals(H1 + ":4000", operator().operations().getArbitrationService());
        // Stops the service through the agent so that only the jobs can see that H1 is down.
        agentClient.post(H1, "service/stop", Map.of("name", "obarbitration"));
        // The check job throws, and its message names the unreachable service.
        OcpException down = assertThrows(OcpException.class, () -> new CheckAllArbitrationServiceJob().run());
        assertTrue(down.getMessage().contains(H1 + ":4000"), down.getMessage());
        // Auto-replace moves arbitration back to H3.
        new CheckArbitrationAutoReplaceStatusJob().run();
        assertEquals(H3 + ":4000", operator().operations().getArbitrationService());
        new CheckArbitrationServiceGroupJob().run();

        task(post(c + "/removeArbitrationAsync"));
        // With arbitration removed, the batch removal fails its precheck.
        call(post(C + "/batchRemoveArbitration"), "{\"clusterIds\":[" + cluster + "]}")
                .andExpect(BAD_REQUEST).andExpect(error("OB_ARBITRATION_PRE_CHECK_FAILED"));
        new CheckArbitrationServiceGroupJob().run();
    }

    @Test
    @Order(2)
    void sslOnAndOffWithCertificateJob() throws Exception {
        KeyPair server = keyPair();
        // Kept so that the key written to the server's wallet can be compared with it.
        String key = pem(server.getPrivate());
        long group = id(call(group("ssl-" + UUID.randomUUID(), keyPair(), server)), "$.data.id");
        String body = "{\"certificateGroupId\":" + group + "}";
        task(post(c + "/enableSSL"), body);
        // Enabling SSL sets the cluster parameter to the string "True".
        assertEquals("True", operator().cluster().getParameter("ssl_client_authentication"));
        assertEquals(key, new String(walletKey(), StandardCharsets.UTF_8));
        // certificate issues certificates valid for one day, so the expiry job throws and names
        // server.pem.
        OcpException expiring = assertThrows(OcpException.class, () -> new CheckCertificateExpiredJob().run());
        assertTrue(expiring.getMessage().contains("server.pem"), expiring.getMessage());
        refused(post(c + "/enableSSL"), body, "OB_SSL_ALREADY_ENABLED");

        task(post(c + "/disableSSL"));
        assertEquals("False", operator().cluster().getParameter("ssl_client_authentication"));
        // Once SSL is off, the wallet key file no longer exists.
        assertEquals(null, walletKey());
        // The expiry job finishes without throwing once SSL is off.
        new CheckCertificateExpiredJob().run();
        // Updating certificates while SSL is off is refused.
        call(post(c + "/updateSSLCertificates"), body).andExpect(error("OB_SSL_NOT_ENABLED"));
    }

    @Test
    @Order(3)
    void licenceIsRefusedByTheCluster() throws Exception {
        // A license holding only a licenseId is refused by the cluster; the expiry job that
        // follows must not throw.
        call(multipart(c + "/license").file(new MockMultipartFile("file", "license.json", null,
                "{\"licenseId\":\"x\"}".getBytes()))).andExpect(BAD_REQUEST)
                .andExpect(error("OB_LICENSE_REFUSED"));
        new CheckClusterLicenseExpiredJob().run();
    }

    @Test
    @Order(4)
    void objectStorageCredentialIsRotated() throws Exception {
        String body = "{\"accessId\":\"new-id\",\"accessKey\":\"new-key\"}";
        // Rotation is refused while no object storage destination is set.
        call(post(c + "/rotateObjectStorageCredential"), body).andExpect(error("OB_OBJECT_STORAGE_NOT_USED"));
        operator().execute("ALTER SYSTEM SET DATA_BACKUP_DEST = ?", "oss://b/backup?host=h&access_id=old&access_key=k");
        task(post(c + "/rotateObjectStorageCredential"), body);
        assertEquals(List.of("new-id"), operator().query("SELECT ACCESS_ID FROM CDB_OB_BACKUP_STORAGE_INFO",
                String.class));
    }

    @Test
    @Order(5)
    void proxyLinkCheck() throws Exception {
        // The right proxyro password passes, and no obproxy cluster is linked.
        call(post(c + "/checkObLinks"), "{\"proxyroPassword\":\"" + ROOT_PASSWORD + "\"}")
                .andExpect(data("passed", true)).andExpect(jsonPath("$.data.obproxyClusters").isEmpty());
        // A wrong password fails, and the database's "Access denied" text is passed through.
        call(post(c + "/checkObLinks"), "{\"proxyroPassword\":\"Wrong@Pass1\"}").andExpect(data("passed", false))
                .andExpect(data("failedReason", containsString("Access denied")));
    }

    private static String arbitration(long hostId) {
        return "{\"hostId\":" + hostId + ",\"port\":4000}";
    }

    private ObOperator operator() {
        return operators.createObOperator(cluster);
    }

    private byte[] walletKey() {
        // The first server in zone then IP order; the wallet key is read from its home directory.
        ObServerEntity server = serverRepository.findByObClusterIdOrderByZoneNameAscIpAsc(cluster).get(0);
        // The agent returns an exists flag and the file content in Base64; a missing file gives
        // null.
        JsonNode file = agentClient.post(server.getIp(), "files/read", Map.of("path", server.getHomePath()
                + "/wallet/server-key.pem"));
        return file.path("exists").asBoolean() ? Base64.getDecoder().decode(file.path("content").asText()) : null;
    }
}
