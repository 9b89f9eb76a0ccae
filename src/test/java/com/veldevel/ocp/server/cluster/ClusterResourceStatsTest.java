/*
 * Checks the resource and statistics endpoints on a two-server cluster, one server per zone, which
 * this test starts with startStub and then takes over. Setup creates unit u1 (2 CPU, 4G), pool p1
 * over z1 and z2, and tenant t1 with a three-row table. It then freezes, syncs, runs the event and
 * compaction schedules, and collects metrics three times so the trend queries have points. The
 * assertions rest on these figures: two servers, 4 GiB per t1 unit, 8 GiB for t1 across both
 * zones. The test ends with requests expected to be rejected or not found.
 */
package com.veldevel.ocp.server.cluster;

import com.veldevel.ocp.monitor.collect.MetricCollector;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.server.common.scheduled.ClusterSchedules;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;

/** ObResourceController and ObClusterStatsController on a taken-over two-server stand-in cluster. */
class ClusterResourceStatsTest extends ClusterTestBase {

    private static final String H1 = "127.0.33.1";
    private static final String H2 = "127.0.33.2";
    /**
     * One gibibyte, 2^30 = 1073741824 bytes, so 4 * G matches the unit's MEMORY_SIZE of '4G'.
     */
    private static final long G = 1L << 30;

    @Autowired
    private MetricCollector collector;
    @Autowired
    private ClusterSchedules schedules;

    @Test
    void resourcesAndStats() throws Exception {
        // The start time is set a minute before setup, so the trend and event queries cover
        // everything the test creates.
        String start = Instant.now().minusSeconds(60).toString();
        hostIds(H1, H2);
        String name = "rs" + UUID.randomUUID().toString().substring(0, 8);
        // Each server is given as ip:sqlPort:rpcPort:zone, with obClusterId 33001.
        startStub(name, 33001, H1 + ":33881:33882:z1", H2 + ":33881:33882:z2");
        long id = takeOver("takeOver", name, H1, 33881);
        ObOperator sys = operators.createObOperator(id);
        sys.execute("CREATE RESOURCE UNIT u1 MAX_CPU = 2, MEMORY_SIZE = '4G'");
        sys.execute("CREATE RESOURCE POOL p1 UNIT = 'u1', UNIT_NUM = 1, ZONE_LIST = ('z1','z2')");
        sys.execute("CREATE TENANT t1 RESOURCE_POOL_LIST = ('p1')");
        // Connects as tenant t1 with no password, reusing the sys connection properties otherwise.
        ObOperator t1 = new ObOperator(sys.getConnectProperties().withTenantName("t1").withPassword(null));
        t1.execute("CREATE SCHEMA db1");
        t1.execute("CREATE TABLE db1.orders(id INT PRIMARY KEY)");
        t1.execute("INSERT INTO db1.orders VALUES (1), (2), (3)");
        sys.execute("ALTER SYSTEM MAJOR FREEZE");
        call(post(C + "/" + id + "/sync")).andExpect(OK);
        // The schedules span every cluster in the metadata, so runAll keeps one job's failure from
        // stopping the next.
        runAll(schedules::syncClusterSystemEvent, schedules::collectAllClusterCompaction);
        // Three collections about 1.1 s apart give each metric several samples for the trend
        // queries.
        for (int i = 0; i < 3; i++) {
            collector.collect();
            Thread.sleep(1100);
        }
        String c = C + "/" + id;
        // The tenant base URL uses the first tenantId that resourceByTenants reports.
        String t = c + "/tenants/" + id(at(c + "/stats/resourceByTenants"), "$.data.contents[0].tenantId");

        at(c + "/resourceSettings").andExpect(data("cpuUsageThreshold", 80));
        // Dropping the CPU threshold to 1 makes the servers exceed it, so overThresholds lists
        // CPU. The memory threshold stays at its default of 80.
        call(patch(c + "/resourceSettings"), "{\"cpuUsageThreshold\":1}").andExpect(data("cpuUsageThreshold", 1))
                .andExpect(data("memoryUsageThreshold", 80));
        at(c + "/unitView").andExpect(data("servers", hasSize(2))).andExpect(data("servers[0].units", hasSize(2)))
                .andExpect(data("servers[0].overThresholds", hasItem("CPU")));
        // Filtering to t1 in z2 leaves one server, whose unit holds 4 * G = 4294967296 bytes.
        at(c + "/unitView?tenant=t1&zone=z2&region=sys_region").andExpect(data("servers", hasSize(1)))
                .andExpect(data("servers[0].units[0].memorySizeBytes", 4 * G));
        at(c + "/unitView?hostType=none").andExpect(data("servers", hasSize(0)));
        at(c + "/replicaView?tenant=t1").andExpect(data("tenants[0].unitsByZone.z1", hasSize(1)))
                .andExpect(data("tenants[0].unitsByZone.z2[0].ip", H2));

        String trends = "/resourceTrends?metrics=ob_unit_memory&startTime=" + start + "&groupBy=";
        // Grouped by tenant, t1's two 4 GiB units, one per zone, add up to 8 GiB. Grouped by
        // svr_ip, the trend splits into one series per server.
        at(c + trends + "tenant&labels=tenant:t1").andExpect(data("contents", hasSize(1)))
                .andExpect(data("contents[0].values[*].value", hasItem(8.0 * G)));
        at(c + "/resourceTrendEvents?startTime=" + start)
                .andExpect(data("contents[*].event", hasItem("create_tenant")));
        at(t + trends + "svr_ip").andExpect(data("contents", hasSize(2)));
        at(t + "/resourceTop?metrics=ob_unit_memory&limit=1").andExpect(data("bars", hasSize(1)))
                .andExpect(data("bars[0].value", 4.0 * G));
        at(t + "/resourceTrends/subLevelNames").andExpect(data("contents", hasSize(2)));
        at(t + "/database/db1").andExpect(data("tables[0].tableName", "ORDERS")).andExpect(data("totalRowCount", 3));

        // The expected tenant count of 2 and the 12 GiB assigned include a second tenant besides
        // t1, whose two units account for 8 GiB of the total.
        at(c + "/stats").andExpect(data("tenantCount", 2)).andExpect(data("memoryAssignedBytes", 12 * G));
        at(c + "/serverStats").andExpect(data("contents[1].cpuCoreAssigned", 3.0));
        at(c + "/stats/resourceByServers").andExpect(data("servers", hasSize(2)));
        at(c + "/stats/capacityUsageByTenants").andExpect(data("tenants", hasSize(2)));
        at(c + "/stats/resourceByTenants").andExpect(data("contents[0].unitCount", 2));
        at(C + "/stats/topAvgCompactionDuration?limit=100").andExpect(data("contents[*].clusterName", hasItem(name)));
        at(C + "/stats?size=100").andExpect(data("contents[*].clusterName", hasItem(name)));

        call(patch(c + "/resourceSettings"), "{\"diskUsageThreshold\":0}").andExpect(BAD_REQUEST);
        // Each URL breaks one rule: an unknown metric, an end time before the start, labels passed
        // to resourceTop, an unknown sort, and inDays of 0.
        for (String bad : List.of(c + trends.replace("ob_unit_memory", "nope") + "tenant",
                c + trends + "tenant&endTime=2000-01-01T00:00:00Z", t + "/resourceTop?metrics=ob_unit_memory&labels=x",
                C + "/stats?sort=nope", C + "/stats/topAvgCompactionDuration?inDays=0")) {
            at(bad).andExpect(BAD_REQUEST);
        }
        at(t + "/database/nope").andExpect(NOT_FOUND);
        at(C + "/999999/stats").andExpect(NOT_FOUND);
    }

    /**
     * Shorthand for a GET request, used for every read in this test.
     */
    private ResultActions at(String url) throws Exception {
        return call(get(url));
    }

    /**
     * Runs the jobs in the given order and swallows only RuntimeException; an Error or checked
     * failure would still end the test.
     */
    private static void runAll(Runnable... jobs) {
        for (Runnable job : jobs) {
            try {
                job.run();
            } catch (RuntimeException e) {
                // only this cluster's effects count
            }
        }
    }
}
