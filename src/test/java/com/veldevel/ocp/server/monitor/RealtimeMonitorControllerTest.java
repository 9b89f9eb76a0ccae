package com.veldevel.ocp.server.monitor;

import com.veldevel.ocp.monitor.collect.MetricCollector;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.both;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasKey;
import static org.hamcrest.Matchers.lessThan;
import static org.hamcrest.Matchers.not;

/** The realtime metrics of a taken-over stand-in cluster and its members. */
class RealtimeMonitorControllerTest extends ClusterTestBase {

    private static final String HOST = "127.0.30.1";
    private static final String R = "/api/v2/monitor/realtime";

    @Autowired
    private MetricCollector collector;
    @Autowired
    private ClusterSyncService syncService;

    @Test
    void realtimeMetricsOfTheClusterAndItsMembers() throws Exception {
        long id = takeOver("rt30", 30);
        ObOperator sys = operators.createObOperator(id);
        // Unit, pool and tenant in this order, as each names the one before. The result is one 1G
        // unit in zone z1.
        sys.execute("CREATE RESOURCE UNIT u30 MAX_CPU = 1, MEMORY_SIZE = '1G'");
        sys.execute("CREATE RESOURCE POOL p30 UNIT = 'u30', UNIT_NUM = 1, ZONE_LIST = ('z1')");
        sys.execute("CREATE TENANT t30 RESOURCE_POOL_LIST = ('p30')");
        // Syncs so the platform knows t30 before tenant() looks it up.
        syncService.syncCluster(id, true);
        long tenant = tenant(id, "t30").getId();
        // Two collections give two samples per series, which rate metrics such as ob_qps need.
        collector.collect();
        collector.collect();
        String x = R + "/ob/clusters/" + id;

        // Only HOST and SERVER scopes are asked for, so no CLUSTER metric may appear.
        call(get(R + "/metricMetas").param("scopes", "HOST,SERVER").param("clusterId", "" + id))
                .andExpect(data("contents[*].metric", hasItem("ob_sessions")))
                .andExpect(data("contents[*].metric", hasItem("host_memory_usage")))
                .andExpect(data("contents[*].scope", not(hasItem("CLUSTER"))));
        call(get(x).param("metrics", "ob_qps")).andExpect(data("name", "rt30")).andExpect(data("status", "RUNNING"))
                .andExpect(data("metrics", hasKey("ob_qps")));
        call(get(x + "/servers").param("metrics", "ob_sessions")).andExpect(data("contents[0].ip", HOST))
                .andExpect(data("contents[0].metrics.ob_sessions", greaterThan(0.0)));
        // An unknown zone filters to an empty list, not an error.
        call(get(x + "/servers").param("metrics", "ob_sessions").param("zoneNameList", "z9"))
                .andExpect(jsonPath("$.data.contents").isEmpty());
        call(get(x + "/tenants").param("metrics", "ob_tenant_qps").param("tenantIdList", "" + tenant))
                .andExpect(data("contents[0].name", "t30"))
                .andExpect(data("contents[0].metrics", hasKey("ob_tenant_qps")));
        // MEMORY_SIZE '1G' shows as 1073741824 bytes (1024 × 1024 × 1024).
        call(get(x + "/tenants/" + tenant + "/units").param("metrics", "ob_unit_count,ob_unit_memory"))
                .andExpect(data("contents[0].serverIp", HOST)).andExpect(data("contents[0].zoneName", "z1"))
                .andExpect(data("contents[0].metrics.ob_unit_count", 1.0))
                .andExpect(data("contents[0].metrics.ob_unit_memory", 1073741824.0));
        call(get(x + "/hosts").param("metrics", "host_memory_usage").param("serviceType", "OB_SERVER"))
                .andExpect(data("contents[0].ip", HOST))
                .andExpect(data("contents[0].metrics.host_memory_usage", both(greaterThan(0.0)).and(lessThan(100.0))));
        call(get(x + "/obproxyClusters").param("metrics", "ob_qps")).andExpect(jsonPath("$.data.contents").isEmpty());
        // Two tenants: the sys tenant and t30.
        call(get(x + "/overview")).andExpect(data("zoneCount", 1)).andExpect(data("runningServerCount", 1))
                .andExpect(data("tenantCount", 2)).andExpect(data("hostCount", 1))
                .andExpect(data("metrics", hasKey("ob_qps")));
        call(get(x + "/alarmOverview")).andExpect(data("clusterId", id))
                .andExpect(jsonPath("$.data.totalCount").isNumber());

        // A single unknown metric in the list refuses the whole request.
        call(get(x).param("metrics", "ob_qps,nope")).andExpect(BAD_REQUEST);
        call(get(R + "/ob/clusters/999999").param("metrics", "ob_qps")).andExpect(NOT_FOUND);
        call(get(R + "/metricMetas").param("clusterId", "999999")).andExpect(NOT_FOUND);
    }
}
