/*
 * Runs five tests in @Order sequence that share cluster ids through static fields. The first
 * creates a two-zone cluster, records its package OS, uploads el8 and el7 packages and upgrades
 * it; the second reuses that cluster to check the refused upgrade paths. The last three take over
 * two clusters started with startStub, link them as primary and standby, and then exercise the
 * standby info jobs, switchover, failover and disconnect, each starting from the roles the
 * previous test left. Run alone, a later test finds its static ids unset.
 */
package com.veldevel.ocp.server.cluster;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.service.job.CheckAllStandbyClusterJob;
import com.veldevel.ocp.service.job.SyncObPackageOsJob;
import com.veldevel.ocp.service.job.shard.CheckStandbyClusterInfoJob;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** ObClusterController's upgrade and standby jobs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpgradeStandbyTest extends ClusterTestBase {

    private static final String H1 = "127.0.23.1";
    private static final String H2 = "127.0.23.2";
    private static final String NAME = "upg" + UUID.randomUUID().toString().substring(0, 8);
    private static final String NEW_EL8 = "observer-4.3.0.0-100.el8.x86_64.rpm";
    private static final String NEW_EL7 = "observer-4.3.0.0-100.el7.x86_64.rpm";
    /**
     * Set by the first test and read by the second; primary and standby are set by the third and
     * used by the rest.
     */
    private static long created;
    private static long primary;
    private static long standby;

    @Autowired
    private ObClusterRepository clusterRepository;
    @Autowired
    private EntityManager entityManager;

    @Test
    @Order(1)
    void upgradeToUploadedVersion() throws Exception {
        List<Long> hosts = hostIds(H1, H2);
        created = createCluster(NAME, 2881, Map.of("z1", List.of(hosts.get(0)), "z2", List.of(hosts.get(1))), Map.of());
        // The job fills in the package operating system, expected as el8 for the created cluster,
        // and that choice picks NEW_EL8 for every zone below.
        new SyncObPackageOsJob().run();
        assertEquals("el8", clusterRepository.findById(created).orElseThrow().getPackageOperatingSystem());
        uploadPackage(NEW_EL8);
        uploadPackage(NEW_EL7);
        String c = C + "/" + created;
        // Without per-zone options, one zonePackages entry covers both zones with the el8 package;
        // the first version listed on the path is 4.2.1.0.
        call(get(c + "/upgradePath").param("destVersion", "4.3.0.0")).andExpect(data("versions[0]", "4.2.1.0"))
                .andExpect(data("zonePackages[0].zoneNameList", hasSize(2)))
                .andExpect(data("zonePackages[0].rpmName", NEW_EL8));
        // upgradeParam sets an OS per zone, so z1 resolves to NEW_EL7 and z2 to NEW_EL8.
        call(get(c + "/upgradePath").param("upgradeParam", "{\"destVersion\":\"4.3.0.0\",\"zoneRpmList\":["
                + "{\"zoneNameList\":[\"z1\"],\"packageOperatingSystem\":\"el7\"},"
                + "{\"zoneNameList\":[\"z2\"],\"packageOperatingSystem\":\"el8\"}]}"))
                .andExpect(data("zonePackages[0].rpmName", NEW_EL7))
                .andExpect(data("zonePackages[1].rpmName", NEW_EL8));
        call(post(c + "/checkBinlogCompatibility"), "{\"obVersion\":\"4.3.0.0\"}")
                .andExpect(data("contents", hasSize(0)));
        task(post(c + "/upgrade"), "{\"destVersion\":\"4.3.0.0\",\"operatingSystem\":\"el8\"}");
        call(get(c)).andExpect(data("status", "RUNNING")).andExpect(data("obVersion", "4.3.0.0"));
    }

    @Test
    @Order(2)
    void upgradeRulesRefuse() throws Exception {
        String path = C + "/" + created + "/upgradePath";
        // Refusals: a version below the current one, a version with no uploaded package, a zone
        // entry without packageOperatingSystem, and the unknown zone z9.
        call(get(path).param("destVersion", "4.2.0.0")).andExpect(error("OB_CLUSTER_UPGRADE_VERSION_INVALID"));
        call(get(path).param("destVersion", "9.0.0.0")).andExpect(error("OB_CLUSTER_UPGRADE_PACKAGE_NOT_FOUND"));
        call(get(path).param("upgradeParam", "{\"destVersion\":\"9.0\",\"zoneRpmList\":[{\"zoneNameList\":[\"z1\"]}]}"))
                .andExpect(error("OB_CLUSTER_UPGRADE_PARAM_INVALID"));
        call(get(path).param("upgradeParam", "{\"destVersion\":\"9.0\",\"zoneRpmList\":[{\"zoneNameList\":[\"z9\"],"
                + "\"packageOperatingSystem\":\"el8\"}]}")).andExpect(error("OB_CLUSTER_UPGRADE_PARAM_INVALID"));
    }

    @Test
    @Order(3)
    void standbyRolesComeFromTheClusters() throws Exception {
        hostIds(H1, H2);
        // nextInt gives 100000 to 899999, and the second cluster takes the next id, so the two ids
        // differ by one.
        int obClusterId = ThreadLocalRandom.current().nextInt(100_000, 900_000);
        startStub("a" + NAME, obClusterId, H1 + ":2901:2902:zone1");
        startStub("b" + NAME, obClusterId + 1, H2 + ":2901:2902:zone1");
        primary = takeOver("takeOver", "a" + NAME, H1, 2901);
        standby = takeOver("takeOver", "b" + NAME, H2, 2901);
        // Registers cluster b's id on a; CheckStandbyClusterInfoJob is then expected to set b's
        // primaryClusterId to a's id.
        addStandby(obClusterId + 1);
        new CheckStandbyClusterInfoJob().run(overviews());
        assertEquals(primary, clusterRepository.findById(standby).orElseThrow().getPrimaryClusterId());
        new CheckAllStandbyClusterJob().run(overviews());
    }

    @Test
    @Order(4)
    void switchoverThenFailover() throws Exception {
        // On the primary the precheck fails and switchover is refused with
        // OB_CLUSTER_STANDBY_PRECHECK_FAILED, while on the standby the precheck passes.
        call(post(C + "/" + primary + "/switchoverPreCheck")).andExpect(data("passed", false));
        call(post(C + "/" + primary + "/switchover")).andExpect(error("OB_CLUSTER_STANDBY_PRECHECK_FAILED"));
        call(post(C + "/" + standby + "/switchoverPreCheck")).andExpect(data("passed", true));
        task(post(C + "/" + standby + "/switchover"));
        // After switchover, the old primary's row is STANDBY and points at the former standby.
        ObClusterEntity old = clusterRepository.findById(primary).orElseThrow();
        assertEquals("STANDBY", old.getType());
        assertEquals(standby, old.getPrimaryClusterId());
        new CheckStandbyClusterInfoJob().run(overviews());
        new CheckAllStandbyClusterJob().run(overviews());
        // Failing over on the old primary is expected to clear its primaryClusterId.
        call(post(C + "/" + primary + "/failoverPreCheck")).andExpect(data("passed", true));
        task(post(C + "/" + primary + "/failover"));
        assertNull(clusterRepository.findById(primary).orElseThrow().getPrimaryClusterId());
        new CheckAllStandbyClusterJob().run(overviews());
    }

    @Test
    @Order(5)
    void disconnectStandby() throws Exception {
        // Registers the standby on primary again and relinks it with the info job before
        // disconnecting.
        addStandby(clusterRepository.findById(standby).orElseThrow().getObClusterId());
        new CheckStandbyClusterInfoJob().run(overviews());
        String body = "{\"standbyClusterId\":" + standby + "}";
        call(post(C + "/" + primary + "/disconnectStandbyClusterPreCheck"), body).andExpect(data("passed", true));
        task(post(C + "/" + primary + "/disconnectStandbyCluster"), body);
        assertEquals("PRIMARY", clusterRepository.findById(standby).orElseThrow().getType());
        // A STANDBY row pointing at primary is written back by hand. CheckAllStandbyClusterJob is
        // expected to throw OcpException on it, and CheckStandbyClusterInfoJob to clear
        // primaryClusterId again.
        ObClusterEntity stale = clusterRepository.findById(standby).orElseThrow();
        stale.setType("STANDBY");
        stale.setPrimaryClusterId(primary);
        clusterRepository.save(stale);
        assertThrows(OcpException.class, () -> new CheckAllStandbyClusterJob().run(overviews()));
        new CheckStandbyClusterInfoJob().run(overviews());
        assertNull(clusterRepository.findById(standby).orElseThrow().getPrimaryClusterId());
    }

    /**
     * Always runs on primary's operator and names the standby 'b' + NAME, the name its cluster was
     * started with.
     */
    private void addStandby(long standbyObClusterId) {
        operators.createObOperator(primary).execute("ALTER SYSTEM ADD CLUSTER 'b" + NAME + "' CLUSTER_ID = "
                + standbyObClusterId);
    }

    /**
     * Looks up both overview rows by id, primary first, as the input the jobs run on.
     */
    private List<ObClusterOverviewEntity> overviews() {
        return List.of(entityManager.find(ObClusterOverviewEntity.class, primary),
                entityManager.find(ObClusterOverviewEntity.class, standby));
    }
}
