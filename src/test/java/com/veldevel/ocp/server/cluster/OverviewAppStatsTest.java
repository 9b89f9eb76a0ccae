/*
 * Checks the dashboard endpoints and InspectSchedules on a cluster with tenants t1 and t2, and the
 * statistics this process reports about itself. The first test queries each tenant, runs two
 * metric collections, then reads status, resource counts and grouped metrics filtered by the
 * cluster's label. It then runs the report cleanup and the SQL-audit upkeep jobs directly and
 * checks their effects. The second test reads the local and all-process forms of the app
 * statistics. It also shows that table-health results are cached until forceRefresh is given.
 */
package com.veldevel.ocp.server.cluster;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.inspection.entity.InspectionReportEntity;
import com.veldevel.ocp.inspection.repo.InspectionReportRepository;
import com.veldevel.ocp.monitor.collect.MetricCollector;
import com.veldevel.ocp.server.common.scheduled.InspectSchedules;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The dashboard over a stand-in cluster with collected metrics, this process's statistics and InspectSchedules. */
class OverviewAppStatsTest extends ClusterTestBase {

    /**
     * Base path of the app statistics; each kind has a local form and an all form.
     */
    private static final String S = "/api/v2/app/stats/";

    @Autowired
    private MetricCollector collector;
    @Autowired
    private InspectSchedules schedules;
    @Autowired
    private InspectionReportRepository reportRepository;

    @Test
    void overviewAndInspectSchedules() throws Exception {
        // nanoTime modulo 100000 gives a short numeric suffix for the cluster name.
        String name = "ov" + System.nanoTime() % 100000;
        long id = cluster(name, 58);
        // One query through each tenant, then two collections, before any overview metric is read.
        for (String t : new String[] {"t1", "t2"}) {
            operators.createTenantObOperator(tenant(id, t)).queryForList("SELECT 1");
        }
        collector.collect();
        collector.collect();
        // modules limits the answer: only the cluster block is present and tenant is absent.
        call(get("/api/v2/overview/status").param("modules", "cluster")).andExpect(data("cluster.RUNNING",
                notNullValue())).andExpect(jsonPath("$.data.tenant").doesNotExist());
        call(get("/api/v2/overview/resourceStats").param("modules", "host,tenant"))
                .andExpect(data("hostCount", notNullValue())).andExpect(jsonPath("$.data.clusterCount").doesNotExist());
        call(get("/api/v2/overview/cluster/resources").param("metrics", "ob_sessions").param("groupBy", "svr_ip")
                .param("labels", "cluster:" + name)).andExpect(data("[0].resource.id", (int) id))
                .andExpect(data("[0].labels.svr_ip", "127.0.58.1"));
        // With both tenants collected, limit 2 returns exactly two rows, each tied to this
        // cluster.
        call(get("/api/v2/overview/tenant/resources").param("metrics", "ob_tenant_qps").param("groupBy", "tenant")
                .param("labels", "cluster:" + name).param("limit", "2")).andExpect(data("[*]", hasSize(2)))
                .andExpect(data("[0].resource.clusterId", (int) id));
        // A limit of 0 and an unknown metric are each refused.
        call(get("/api/v2/overview/tenant/resources").param("metrics", "ob_tenant_qps").param("groupBy", "tenant")
                .param("limit", "0")).andExpect(BAD_REQUEST);
        call(get("/api/v2/overview/cluster/resources").param("metrics", "nope").param("groupBy", "svr_ip"))
                .andExpect(BAD_REQUEST);

        // Two reports 31 and 29 days old. Cleanup must remove the older one and keep the newer, so
        // its cut-off lies between them.
        InspectionReportEntity old = new InspectionReportEntity();
        old.setCreateTime(OffsetDateTime.now().minusDays(31));
        InspectionReportEntity recent = new InspectionReportEntity();
        recent.setCreateTime(OffsetDateTime.now().minusDays(29));
        reportRepository.saveAll(List.of(old, recent));
        schedules.cleanupInspectionReport();
        assertFalse(reportRepository.existsById(old.getId()));
        assertTrue(reportRepository.existsById(recent.getId()));
        // Enables audit for t1, then switches the parameter off directly on the cluster.
        // diagnosisFuncUpdate must set it back to True from the stored settings.
        task(post(C + "/" + id + "/sqlaudit"), "{\"enabled\":true,\"tenantNames\":[\"t1\"],\"retentionDays\":7}");
        var cluster = operators.createObOperator(id).cluster();
        cluster.setParameter("enable_sql_audit", "False");
        schedules.diagnosisFuncUpdate();
        assertEquals("True", cluster.getParameter("enable_sql_audit"));
    }

    @Test
    void appStatsOfThisProcessAndItsDatabases() throws Exception {
        // Local forms describe only this process: SDK pools, thread pools, connection pools and
        // scheduled jobs.
        call(get(S + "obsdk/local")).andExpect(data("connectionPools", notNullValue()));
        call(get(S + "thread-pool/local")).andExpect(data("threadPools[*].name",
                hasItem("inspectionWriteReportExecutor")));
        call(get(S + "connection-pool/local")).andExpect(data("metadb.maximumPoolSize", notNullValue()));
        call(get(S + "scheduled-job/local")).andExpect(data("jobs[*].jobId", not(hasSize(0))));
        // Each all form returns exactly one entry here.
        for (String form : new String[] {"obsdk", "thread-pool", "connection-pool"}) {
            call(get(S + form + "/all")).andExpect(data("contents", hasSize(1)));
        }
        call(get(S + "scheduled-job/all")).andExpect(data("contents[*].job.jobId", hasItem(
                "InspectSchedules.cleanupInspectionReport")));
        call(get(S + "metadb/table-health/local")).andExpect(data("tables[*].tableName", hasItem(
                "inspection_report")));
        // The first read stores a checkTime and a second local read returns the same one.
        // forceRefresh produces a new time and names the database.
        String checked = JsonPath.read(text(call(get(S + "monitordb/table-health/local"))), "$.data.checkTime");
        call(get(S + "monitordb/table-health/local")).andExpect(data("checkTime", checked));
        call(get(S + "monitordb/table-health").param("forceRefresh", "true"))
                .andExpect(data("checkTime", not(checked))).andExpect(data("database", "monitordb"));
        call(get(S + "metadb/table-health")).andExpect(data("unhealthyCount", notNullValue()));
    }
}
