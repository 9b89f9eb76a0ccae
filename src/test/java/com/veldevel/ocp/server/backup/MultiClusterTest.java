/*
 * Runs cluster and tenant primary-standby operations in multi-cluster mode, where calls aimed at
 * the other cluster are recorded as replication tasks. Two clusters are started and taken over,
 * and a tenant is created on the first. Then multi-cluster mode is switched on, and one thread
 * runs the replication scheduler every 200 ms. Switchover, failover and standby disconnect are
 * checked against the stored cluster types, then a standby tenant is created, fed and switched
 * over. The finally block stops the scheduler thread and turns the mode off.
 */
package com.veldevel.ocp.server.backup;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.metadb.repo.mc.ReplicationTaskRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.ha.mc.scheduler.ReplicationTaskScheduler;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Multi-cluster mode with a peer whose metadb is this one. */
class MultiClusterTest extends ClusterTestBase {

    /**
     * A random suffix keeps cluster names unique per run, and B shares A's suffix.
     */
    private static final String A = "a" + UUID.randomUUID().toString().substring(0, 8);
    private static final String B = "b" + A.substring(1);
    private long obClusterId;

    @Autowired
    private OcpClusterProperty property;
    @Autowired
    private ReplicationTaskScheduler scheduler;
    @Autowired
    private ObClusterRepository clusters;
    @Autowired
    private ReplicationTaskRepository replicationTasks;

    @Test
    void clusterAndTenantCallsRunOnThePeer() throws Exception {
        hostIds("127.0.51.1", "127.0.51.2");
        // Derived from the clock so repeated runs are unlikely to reuse an id; the second cluster
        // uses this id plus one.
        obClusterId = System.nanoTime() % 800_000 + 100_000;
        startStub(A, obClusterId, "127.0.51.1:51001:51002:zone1");
        startStub(B, obClusterId + 1, "127.0.51.2:51001:51002:zone1");
        long a = takeOver("takeOver", A, "127.0.51.1", 51001);
        long b = takeOver("takeOver", B, "127.0.51.2", 51001);
        ObOperator sys = operators.createObOperator(a);
        sys.execute("CREATE RESOURCE UNIT u MAX_CPU = 1, MEMORY_SIZE = '1G'");
        sys.execute("CREATE RESOURCE POOL p UNIT = 'u', UNIT_NUM = 1, ZONE_LIST = ('zone1')");
        sys.execute("CREATE TENANT t1 RESOURCE_POOL_LIST = ('p')");
        call(post(C + "/" + a + "/sync"));
        property.setMultiClusterModeEnabled(true);
        // Drives the replication scheduler in the background every 200 ms, starting at once, until
        // the finally block shuts it down.
        ScheduledExecutorService daemon = Executors.newSingleThreadScheduledExecutor();
        daemon.scheduleWithFixedDelay(scheduler::scheduleOnce, 0, 200, TimeUnit.MILLISECONDS);
        try {
            // Registers B as a standby of A; it is run again after the failover.
            String addStandby = "ALTER SYSTEM ADD CLUSTER '" + B + "' CLUSTER_ID = " + (obClusterId + 1);
            sys.execute(addStandby);
            call(post(C + "/" + b + "/switchoverPreCheck")).andExpect(data("passed", true))
                    .andExpect(data("items[3].name", A + " status"));
            task(post(C + "/" + b + "/switchover"));
            assertEquals("STANDBY", clusters.findById(a).orElseThrow().getType());
            assertEquals("PRIMARY", clusters.findById(b).orElseThrow().getType());
            // Failover is requested on A, after which A must be recorded as primary again.
            task(post(C + "/" + a + "/failover"));
            assertEquals("PRIMARY", clusters.findById(a).orElseThrow().getType());
            sys.execute(addStandby);
            // Disconnecting the standby leaves B recorded as primary.
            task(post(C + "/" + b + "/disconnectStandbyCluster"), "{\"standbyClusterId\":" + b + "}");
            assertEquals("PRIMARY", clusters.findById(b).orElseThrow().getType());
            long t1 = tenant(a, "t1").getId();
            call(get(C + "/" + b + "/tenants/primaryTenantInfo").param("primaryTenantId", "" + t1)
                    .param("primaryOcpClusterId", "2")).andExpect(data("passed", true));
            standbyAndSwitchoverThroughThePeer(sys, t1, b);
        } finally {
            daemon.shutdownNow();
            property.setMultiClusterModeEnabled(false);
        }
    }

    private void standbyAndSwitchoverThroughThePeer(ObOperator sys, long t1, long b) throws Exception {
        String dir = Files.createTempDirectory("mc21").toString();
        sql(t1, "CREATE DATABASE d", "CREATE TABLE d.r (i INT)");
        // Sets data and log destinations under a temp directory, starts archiving and backs up t1,
        // so the standby tenant has a backup to build from.
        for (String s : new String[] {"SET DATA_BACKUP_DEST = 'file://" + dir + "/data'", "SET LOG_ARCHIVE_DEST = "
                + "'LOCATION=file://" + dir + "/log'", "ARCHIVELOG", "BACKUP"}) {
            sys.execute("ALTER SYSTEM " + s + " TENANT = t1");
        }
        // Counts replication tasks first, so the final check measures only this method's calls.
        long peerCalls = replicationTasks.count();
        task(post(C + "/" + b + "/tenants/createStandbyTenant"), "{\"primaryTenantId\":" + t1
                + ",\"primaryOcpClusterId\":2,\"tenantName\":\"s1\",\"standbyROPassword\":\"Ro@Pass12\","
                + "\"backupConfig\":{\"dataBackupPath\":\"" + dir + "\",\"logBackupPath\":\"" + dir + "\"}}");
        long s1 = tenant(b, "s1").getId();
        sql(t1, "INSERT INTO d.r VALUES (1)");
        // The row inserted on t1 must appear on s1, showing the standby applies the primary's
        // writes.
        assertEquals(List.of(1), rows(s1));
        waitTask(id(call(post(C + "/" + b + "/tenants/switchover"), "{\"tenantParamList\":[{\"primaryTenantId\":"
                + t1 + ",\"standbyTenantId\":" + s1 + ",\"standbyOcpClusterId\":2}]}"), "$.data.contents[0].id"),
                "SUCCESSFUL");
        // After the tenant switchover, s1 accepts writes and t1 receives them.
        sql(s1, "INSERT INTO d.r VALUES (2)");
        assertEquals(List.of(1, 2), rows(t1));
        // The standby creation and switchover are expected to add exactly seven replication tasks.
        assertEquals(peerCalls + 7, replicationTasks.count());
    }

    /**
     * Opens a new tenant operator for each statement.
     */
    private void sql(long tenantId, String... sqls) {
        for (String sql : sqls) {
            operators.createTenantObOperator(tenantId).execute(sql);
        }
    }

    private List<Integer> rows(long tenantId) {
        return operators.createTenantObOperator(tenantId).query("SELECT i FROM d.r ORDER BY i", Integer.class);
    }
}
