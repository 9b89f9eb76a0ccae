/*
 * Starts the application with ocp.env=oas and checks which implementations of the cluster DAO
 * manager and the alarm service are wired. It then seeds a cluster, a tenant and one SQL audit
 * statistics row straight through repositories and reads them back through the slow-SQL alarm
 * metric and performance statistics endpoints. The seeded rows are deleted in a finally block, in
 * reverse order of creation.
 */
package com.veldevel.ocp.server.perf;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.platform.internal.ClusterDaoManagerOnCloudImpl;
import com.veldevel.ocp.perf.platform.internal.empty.EmptyOcpAlarmServiceImpl;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlAuditStatRepository;
import com.veldevel.ocp.server.OcpTestBase;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/** With ocp.env=oas the program starts on the oas perf beans, and the SQL statistics answer through them. */
@SpringBootTest(properties = "ocp.env=oas")
class OasEnvironmentTest extends OcpTestBase {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private ObClusterRepository clusters;
    @Autowired
    private ObTenantRepository tenants;
    @Autowired
    private SqlAuditStatRepository stats;

    @Test
    void oasBeansAnswerSqlAlarmMetricsAndStatistics() throws Exception {
        // With the oas environment the cloud ClusterDaoManager and the empty alarm service must be
        // the beans in use.
        assertInstanceOf(ClusterDaoManagerOnCloudImpl.class, context.getBean(ClusterDaoManager.class));
        assertInstanceOf(EmptyOcpAlarmServiceImpl.class, context.getBean(OcpAlarmService.class));
        ObClusterEntity cluster = new ObClusterEntity();
        // The nanoTime suffix keeps the cluster name distinct between runs.
        cluster.setName("oas" + System.nanoTime());
        clusters.save(cluster);
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setObClusterId(cluster.getId());
        tenant.setName("t1");
        tenants.save(tenant);
        SqlAuditStatEntity slow = new SqlAuditStatEntity();
        slow.setClusterId(cluster.getId());
        slow.setTenantId(tenant.getId());
        slow.setSqlId("S1");
        slow.setDbName("test");
        slow.setUserName("root");
        // Truncating to the minute keeps the begin time inside the query window of one hour back
        // to one minute ahead.
        slow.setBeginTime(OffsetDateTime.now().truncatedTo(ChronoUnit.MINUTES));
        // 2 executions with 10,000,000 total elapsed gives the average 5,000,000 checked below.
        slow.setExecutions(2);
        slow.setElapsedTotal(10_000_000);
        stats.save(slow);
        try {
            // Instant.toString ends in Z, so the query string carries no '+' offset sign.
            String w = "?startTime=" + OffsetDateTime.now().minusHours(1).toInstant() + "&endTime="
                    + OffsetDateTime.now().plusMinutes(1).toInstant();
            String metric = "/api/v2/ob/clusters/" + cluster.getId() + "/sqls/alarm/metric" + w;
            String body = "{\"tenantIds\":[" + tenant.getId() + "]}";
            call(post(metric + "&sqlType=SLOW&isAlarm=true"), body).andExpect(data("contents[0].sqlId", "S1"))
                    .andExpect(data("contents[0].avgElapsedTime", 5_000_000.0));
            // The seeded row appears as slow but yields nothing when failed SQL is asked for.
            call(post(metric + "&sqlType=FAILED&isAlarm=true"), body).andExpect(data("contents", hasSize(0)));
            // NONE is not accepted as an SQL type.
            call(post(metric + "&sqlType=NONE"), body).andExpect(error("COMMON_ILLEGAL_ARGUMENT"));
            // A user whose only role is a tenant-scoped READ role is forbidden from this
            // cluster-level call.
            call(login(user("oas", role("oas", "TENANT", "READ", 0L).getName()).getUsername(), PASSWORD),
                    post(metric + "&sqlType=SLOW"), body).andExpect(FORBIDDEN);
            // The cluster statistics report the 2 executions of the seeded row.
            call(get("/api/v2/ob/clusters/performance/simple/statistics" + w + "&clusterIds=" + cluster.getId()))
                    .andExpect(data("contents[0].executions", 2));
        } finally {
            // Cleanup runs even when an expectation fails, removing the statistics row before the
            // tenant and the tenant before the cluster.
            stats.delete(slow);
            tenants.delete(tenant);
            clusters.delete(cluster);
        }
    }
}
