/*
 * Checks two things: the partition rollover of the monitor sample table, and every TenantSchedules
 * job on one taken-over cluster. The sample table is first cut back to one old daily partition
 * plus pmax, and watchAll must rebuild it around today. Then SQL on the cluster's sys tenant
 * plants one condition for each job to report. The shard context is set to that cluster alone and
 * the jobs are invoked reflectively, with each failure's message collected into one string. The
 * assertions look for every planted condition in that string and for the samples and tenant rows
 * the jobs recorded.
 */
package com.veldevel.ocp.server.cluster;

import com.veldevel.ocp.core.distributed.lock.LockKeys;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.sharding.annotation.ShardContext;
import com.veldevel.ocp.server.common.scheduled.TenantSchedules;

import java.lang.reflect.Method;
import java.sql.DriverManager;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static java.time.format.DateTimeFormatter.BASIC_ISO_DATE;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Partition rollover; TenantSchedules' jobs on a stand-in cluster set as their share. */
class PartitionTenantSchedulesTest extends ClusterTestBase {

    @Autowired
    private JdbcTemplate db;
    @Autowired
    private TenantSchedules jobs;
    @Autowired
    private LockManager lockManager;
    @Autowired
    private ObClusterOverviewRepository overviews;

    @Test
    void partitionsRollOverAndTenantJobsRecordAndCheckTenants() throws Exception {
        // watchAll runs before and after the table is repartitioned, so the second run must
        // replace the 2020 layout.
        call(post("/api/v2/partitioning/watchAll"));
        db.execute("ALTER TABLE ocp_monitor.ocp_metric_sample PARTITION BY RANGE COLUMNS(collect_time) (PARTITION "
                + "p20200101 VALUES LESS THAN ('2020-01-02'), PARTITION pmax VALUES LESS THAN (MAXVALUE))");
        call(post("/api/v2/partitioning/watchAll"));
        LocalDate today = LocalDate.now();
        // Expected names are today, two further daily partitions, today + 3, then pmax; the 2020
        // partition is gone. On day D this reads pD,p…,p…,p(D+3),pmax.
        assertTrue(db.queryForObject("SELECT GROUP_CONCAT(PARTITION_NAME) FROM information_schema.PARTITIONS WHERE "
                + "TABLE_SCHEMA = 'ocp_monitor' AND TABLE_NAME = 'ocp_metric_sample'", String.class).matches("p" + today.format(BASIC_ISO_DATE)
                + ",(p\\d+,){2}p" + today.plusDays(3).format(BASIC_ISO_DATE) + ",pmax"));
        String n = "t" + System.nanoTime();
        long id = takeOver(n, 40);
        var sys = DriverManager.getConnection("jdbc:mariadb://127.0.40.1:40881/", "root@sys#" + n, ROOT_PASSWORD);
        // Each statement plants one reported condition. The port of 1 gives '40.1:1]', the STANDBY
        // role 'are standby', the suspended compaction 'have their', and the tde rows 'have tde'.
        // The freeze and the 10G disk produce the samples checked at the end.
        for (String sql : List.of("CREATE RESOURCE UNIT u MAX_CPU=1,MEMORY_SIZE='1G',DATA_DISK_SIZE='10G'", "CREATE "
                + "RESOURCE POOL p UNIT='u', UNIT_NUM=1, ZONE_LIST=('z1')", "CREATE TENANT t1 RESOURCE_POOL_LIST=('p')",
                "ALTER SYSTEM MINOR FREEZE", "UPDATE DBA_OB_SERVERS SET SQL_PORT=1", "UPDATE DBA_OB_TENANTS SET "
                + "TENANT_ROLE='STANDBY'", "UPDATE CDB_OB_MAJOR_COMPACTION SET IS_SUSPENDED='YES'", "INSERT INTO "
                + "GV$OB_PARAMETERS(TENANT_ID,NAME,VALUE) VALUES (1001,'tde_method','a'),(1001,'tde_method',0)")) {
            sys.createStatement().execute(sql);
        }
        // Two service-name rows in cluster n with the same pool and service for t1 and t2,
        // expected back as p/s=[n:t1, n:t2].
        db.update("INSERT INTO ob_tenant_service_name VALUES (NULL, 'p', ?, 't1', '[\"s\"]'), (NULL, 'p', ?, 't2', "
                + "'[\"s\"]')", n, n);
        // Limits the jobs to this cluster's overview; it is cleared again once they have run.
        ShardContext.set(List.of(overviews.findById(id).orElseThrow()));
        for (String name : List.of("check-tenant-service-name-schedule", "check-suspend-tenant-compaction-schedule")) {
            // Each of these two jobs has a global lock of that name, which is taken and released
            // before the jobs are invoked directly.
            Lock lock = lockManager.obtain(LockKeys.globalKey(name), 1);
            assertTrue(lock.tryLock(40, TimeUnit.SECONDS)); // a scheduled run's lease ends first
            lock.unlock();
        }
        String runs = "";
        // Invokes every declared method of TenantSchedules with no arguments. The cause message of
        // each reflective failure is appended to runs, so one string holds every reported problem.
        for (Method job : TenantSchedules.class.getDeclaredMethods()) {
            try {
                job.invoke(jobs);
            } catch (ReflectiveOperationException e) {
                runs += e.getCause().getMessage();
            }
        }
        // Shard and service-name rows are cleaned up before asserting, so a failed assertion
        // leaves neither behind.
        ShardContext.clear();
        db.update("DELETE FROM ob_tenant_service_name WHERE cluster_name = ?", n);
        for (String failure : List.of("t1] are standby", "t1] have their", "[t1] have tde", "40.1:1]", "p/s=[" + n
                + ":t1, " + n + ":t2]")) {
            assertTrue(runs.contains(failure), runs);
        }
        // Unions the tenant names recorded for the cluster with series + value of t1's samples. It
        // expects t1, frozen SCN 1 and mini compaction count 1 after the minor freeze, and a quota
        // of 10 × 1024³ = 10737418240 bytes.
        assertTrue(db.queryForList("SELECT name FROM ob_tenant WHERE ob_cluster_id = ? UNION SELECT CONCAT(series, "
                + "value) FROM ocp_monitor.ocp_metric_sample WHERE labels LIKE ?", String.class, id, "%" + n
                + "\"%\"t1\"}").containsAll(List.of("t1", "ob_tenant_major_compaction_frozen_scn1",
                "ob_tenant_mini_compaction_total1", "ob_tenant_data_disk_quota_bytes10737418240")));
    }
}
