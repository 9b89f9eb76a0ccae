/*
 * Runs pre-checks through the cluster createPreCheck and upgradePreCheck actions and the
 * /api/v2/precheck endpoints, reading item results, retrying chosen items and skipping one. The
 * create test holds a real socket on the SQL port so the port check fails, then closes it so a
 * retry passes; the upgrade test changes a stored server's status between the run and the retry.
 * Further tests cover the item list of a scenario, error codes, and the scheduled cleanup of an
 * eight-day-old run. Each test runs after the package upload in the before-each hook.
 */
package com.veldevel.ocp.server.precheck;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.precheck.entity.PreCheckContextEntity;
import com.veldevel.ocp.core.metadb.repo.precheck.entity.PreCheckStatusEntity;
import com.veldevel.ocp.core.metadb.repo.precheck.repository.PreCheckContextRepository;
import com.veldevel.ocp.core.metadb.repo.precheck.repository.PreCheckStatusRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;
import com.veldevel.ocp.server.common.scheduled.PrecheckSchedules;
import com.veldevel.ocp.server.compute.ComputeTestBase;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Pre-check runs followed, retried and skipped through the endpoints, on a stand-in host at 127.0.24.1. */
class PreCheckControllerTest extends ComputeTestBase {

    /**
     * Loopback address; port 24881 is bound on it in the create test and 24882 is stored as the
     * server port in the upgrade test.
     */
    private static final String HOST = "127.0.24.1";
    private static final String RPM = "dbserver-4.2.1.0-100.el8.x86_64.rpm";
    private static final String P = "/api/v2/precheck/";

    @Autowired
    private SoftwarePackageRepository packageRepository;
    @Autowired
    private ObClusterRepository clusterRepository;
    @Autowired
    private ObServerRepository serverRepository;
    @Autowired
    private PreCheckContextRepository contextRepository;
    @Autowired
    private PreCheckStatusRepository statusRepository;
    @Autowired
    private PrecheckSchedules precheckSchedules;

    @BeforeEach
    void uploadPackage() throws Exception {
        // Uploads only when no package of that name exists yet, so later tests in the same
        // database reuse the first upload.
        if (!packageRepository.existsByName(RPM)) {
            call(multipart("/api/v2/software-packages")
                    .file(new MockMultipartFile("file", RPM, null, RPM.getBytes()))).andExpect(OK);
        }
    }

    @Test
    void createPreCheckFollowedRetriedAndSkipped() throws Exception {
        startHosts(HOST);
        // The host id returned here is the only entry in zone z1's hostIds in the request body.
        long hostId = addHost(HOST);
        // sqlPort 24881 is the port held open below; the primary cluster id 99999999 goes with the
        // PRIMARY_CLUSTER item, which must fail.
        String body = "{\"name\":\"pre-" + UUID.randomUUID() + "\",\"obClusterId\":1,\"password\":\"Root@Pass1\","
                + "\"rpmName\":\"" + RPM + "\",\"sqlPort\":24881,\"rpcPort\":24882,\"homePath\":\"/home/admin/pre\","
                + "\"parameters\":{\"memory_limit\":\"1G\",\"cpu_count\":\"1\"},"
                + "\"zones\":[{\"name\":\"z1\",\"hostIds\":[" + hostId + "]}],"
                + "\"primaryClusterInfo\":{\"clusterId\":99999999,\"rootSysPassword\":\"x\"}}";
        String checkId;
        // Binding 24881 on HOST keeps it in use while the check runs; try-with-resources closes it
        // before the retry. Exactly PORTS and PRIMARY_CLUSTER must fail, in that order, and the
        // run's status is FAILED.
        try (ServerSocket held = new ServerSocket(24881, 1, InetAddress.getByName(HOST))) {
            checkId = JsonPath.read(text(call(post("/api/v2/ob/clusters/createPreCheck"), body)
                    .andExpect(data("status", "FAILED"))
                    .andExpect(data("items[?(@.status == 'FAILED')].key", contains("PORTS",
                            "PRIMARY_CLUSTER")))), "$.data.checkId");
        }
        // The key is padded as " PORTS ", so the endpoint must trim keys to find the item; the
        // message names the held port and the host.
        call(get(P + checkId + "/item/result").param("itemKeys", " PORTS ")).andExpect(data("items", hasSize(1)))
                .andExpect(data("items[0].message", "Ports [24881] are in use on host " + HOST));
        // param with two values sends itemKeys twice; both items now pass, yet the run stays
        // FAILED because PRIMARY_CLUSTER still fails.
        call(post(P + checkId + "/retry").param("itemKeys", "PORTS", "ROOT_PASSWORD"))
                .andExpect(data("items[*].status", contains("PASSED", "PASSED"))).andExpect(data("status", "FAILED"));
        // Skipping the last failing item is what lets the run's status become PASSED.
        call(put(P + checkId + "/item/PRIMARY_CLUSTER/skip")).andExpect(OK);
        // An empty itemKeys returns every item; index 7, the eighth item, must be the skipped
        // PRIMARY_CLUSTER.
        call(get(P + checkId + "/item/result").param("itemKeys", "")).andExpect(data("status", "PASSED"))
                .andExpect(data("items[7].status", "SKIPPED"));
    }

    @Test
    void upgradePreCheckRetriedWhenTheServersRun() throws Exception {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("pre-" + UUID.randomUUID());
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setObVersion("4.2.0.0");
        cluster = clusterRepository.save(cluster);
        ObServerEntity server = new ObServerEntity();
        server.setObClusterId(cluster.getId());
        server.setZoneName("z1");
        server.setIp(HOST);
        server.setPort(24882);
        server.setStatus(ObServerStatus.STOPPED);
        server = serverRepository.save(server);
        UpgradeObClusterParam param = new UpgradeObClusterParam();
        param.setDestVersion("4.2.1.0");
        UpgradeObClusterParam.ZoneRpm zone = new UpgradeObClusterParam.ZoneRpm();
        zone.setZoneNameList(List.of("z1"));
        zone.setPackageOperatingSystem("el8");
        param.setZoneRpmList(List.of(zone));
        String checkId = JsonPath.read(text(call(post("/api/v2/ob/clusters/" + cluster.getId() + "/upgradePreCheck"),
                new ObjectMapper().writeValueAsString(param))),
                "$.data.checkId");
        // Items follow the UPGRADE_OB_CLUSTER order from checkList: CLUSTER_STATUS fails because
        // the server is STOPPED, VERSION and PACKAGE pass.
        call(get(P + checkId + "/item/result").param("itemKeys", ""))
                .andExpect(data("items[*].status", contains("FAILED", "PASSED", "PASSED")))
                .andExpect(data("items[0].message", containsString("is STOPPED")));
        // Only the stored server status changes, so the retried CLUSTER_STATUS must read it again;
        // with it passing, the whole run passes.
        server.setStatus(ObServerStatus.RUNNING);
        serverRepository.save(server);
        call(post(P + checkId + "/retry").param("itemKeys", "CLUSTER_STATUS")).andExpect(data("status", "PASSED"));
        // The server row is deleted before the cluster it points to through its obClusterId.
        serverRepository.delete(server);
        clusterRepository.delete(cluster);
    }

    @Test
    void itemsOfScenarioAndErrors() throws Exception {
        // contains is exact and ordered, so the scenario has these three items and no others.
        call(get(P + "checkList").param("scenario", "UPGRADE_OB_CLUSTER"))
                .andExpect(jsonPath("$.data[*].key", contains("CLUSTER_STATUS", "VERSION", "PACKAGE")));
        call(get(P + "checkList").param("scenario", "NO_SUCH")).andExpect(BAD_REQUEST)
                .andExpect(error("PRECHECK_SCENARIO_INVALID"));
        // An unknown check id gives 404 with PRECHECK_NOT_FOUND.
        call(get(P + "no-such-run/item/result").param("itemKeys", "")).andExpect(NOT_FOUND)
                .andExpect(error("PRECHECK_NOT_FOUND"));
    }

    @Test
    void scheduleCleansOldRuns() {
        PreCheckContextEntity context = new PreCheckContextEntity();
        context.setCheckId(UUID.randomUUID().toString());
        context.setScenario("UPGRADE_OB_CLUSTER");
        // Eight days back places the run past the cleanup cutoff; the status row copies the same
        // create time.
        context.setCreateTime(OffsetDateTime.now().minusDays(8));
        contextRepository.save(context);
        PreCheckStatusEntity row = new PreCheckStatusEntity();
        row.setCheckId(context.getCheckId());
        row.setItemKey("VERSION");
        row.setCreateTime(context.getCreateTime());
        statusRepository.save(row);
        // The scheduled method is called directly; both the run and its item row must be gone
        // afterwards.
        precheckSchedules.cleanPreCheckData();
        assertFalse(contextRepository.existsById(context.getCheckId()));
        assertFalse(statusRepository.existsById(row.getId()));
    }
}
