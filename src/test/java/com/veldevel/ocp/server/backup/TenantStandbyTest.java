/*
 * Checks the standby tenant lifecycle through the REST API across two clusters. setUp starts and
 * takes over both clusters, creates tenant t1 on the first with table d.r holding one row, and
 * sends t1's data backup and log archive to a temp directory. standby then builds standby tenants
 * on the second cluster from that backup. The one test compares rows read from each tenant as log
 * transport is paused and resumed, switches over and back, changes delay and protection mode,
 * fails over, disconnects, and ends with two refusals.
 */
package com.veldevel.ocp.server.backup;

import com.veldevel.ocp.server.cluster.ClusterTestBase;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Standby tenants on two stand-in clusters: t1 on s21a, its standbys on s21b. */
class TenantStandbyTest extends ClusterTestBase {

    /**
     * Selects the tenantName of every listed entry; contains then requires exactly these names in
     * exactly this order.
     */
    private static final String NAMES = "$.data.contents[*].tenantName";
    /**
     * Id of the second cluster, s21b, where the standbys are created.
     */
    private long bid;
    /**
     * Base URL of the second cluster, ending in a slash.
     */
    private String b;
    /**
     * Base URL of t1's tenant endpoints on the first cluster, ending in a slash.
     */
    private String p;
    /**
     * Temp directory that holds t1's backup and archive and is passed on as the standbys' backup
     * source.
     */
    private String dir;
    /**
     * Id of primary tenant t1.
     */
    private long t1;

    @Test
    void standbysThenRules() throws Exception {
        // Called by hand rather than as a lifecycle hook; standby and body read fields that it
        // fills.
        setUp();
        long s1 = standby("s1");
        long s2 = standby("s2");
        String t = b + "tenants/";
        // s1 is restored from the backup, so it holds only the row written before it: (1, 'a')
        // reads as "1a".
        assertEquals(List.of("1a"), rows(s1));
        // Asked from s2, the topology lists the primary first, then the standbys in creation
        // order.
        call(get(t + s2 + "/standbyRelationTopo")).andExpect(jsonPath(NAMES, contains("t1", "s1", "s2")));
        call(get(t + s1 + "/siblingTenants")).andExpect(jsonPath(NAMES, contains("s2")));
        // While transport is suspended, the row written on t1 next must not reach s1, so s1 still
        // reads ["1a"].
        call(post(t + s1 + "/suspendLogTransport"));
        sql(t1, "INSERT INTO d.r VALUES (2, 'b')");
        assertEquals(List.of("1a"), rows(s1));
        // Unlike suspend, this endpoint takes the tenant id in the body; once it resumes, row 2
        // shows up on s1.
        call(post(t + "startLogTransport"), "{\"tenantId\":" + s1 + "}");
        assertEquals(List.of("1a", "2b"), rows(s1));
        String s1Standby = "{\"standbyTenantId\":" + s1 + "}";
        // The precheck must pass before the switchover that makes s1 primary and t1 its standby.
        call(post(p + "switchoverPreCheck"), s1Standby).andExpect(data("passed", true));
        task(post(p + "switchover"), s1Standby);
        // After the switchover, s1 takes writes, and the row it gets reaches t1, which reads 1a,
        // 2b, 3c.
        sql(s1, "INSERT INTO d.r VALUES (3, 'c')");
        assertEquals(List.of("1a", "2b", "3c"), rows(t1));
        // The batch switchover takes primary and standby pairs; swapping the roles back makes t1
        // primary again.
        String back = "{\"tenantParamList\":[{\"primaryTenantId\":" + s1 + ",\"standbyTenantId\":" + t1 + "}]}";
        // The batch call returns tasks, and the first one's id is polled until SUCCESSFUL.
        waitTask(id(call(post(t + "switchover"), back), "$.data.contents[0].id"), "SUCCESSFUL");
        task(post(t + s2 + "/modifyRecoveryDelay"), "{\"recoveryDelay\":5}");
        task(post(p + "modifyProtectionMode"), "{\"protectionMode\":\"MAXIMUM_AVAILABILITY\"}");
        // The list is ordered s1 then s2, so contents[1] is s2 and shows the delay of 5 set above.
        call(get(p + "listRelationTenants")).andExpect(jsonPath(NAMES, contains("s1", "s2")))
                .andExpect(data("contents[1].recoveryDelay", 5));
        // Failover turns s2 into a primary of its own, and the next call detaches s1, so no
        // relation is left.
        task(post(t + s2 + "/failover"), null);
        task(post(t + s1 + "/disconnectStandbyTenant"), null);
        // Removes s2's record directly so that the list of all relations for the second cluster
        // comes back empty.
        tenants.deleteById(s2);
        call(get(b + "listAllRelationTenants")).andExpect(jsonPath("$.data.contents").isEmpty());
        // Same request as standby but with password "weak", refused where "Ro@Pass12" was
        // accepted.
        call(post(b + "tenants/createStandbyTenant"), body("s3", "weak"))
                .andExpect(error("OB_TENANT_PASSWORD_INVALID"));
        call(post(p + "failoverPreCheck")).andExpect(data("passed", false));
    }

    private void setUp() throws Exception {
        hostIds("127.0.50.1", "127.0.50.2");
        // Each stub gets a name, a port and a server spec of ip, two ports and zone z1.
        startStub("s21a", 50001, "127.0.50.1:50881:50882:z1");
        startStub("s21b", 50002, "127.0.50.2:50881:50882:z1");
        long a = takeOver("takeOver", "s21a", "127.0.50.1", 50881);
        bid = takeOver("takeOver", "s21b", "127.0.50.2", 50881);
        b = C + "/" + bid + "/";
        dir = Files.createTempDirectory("s21").toString();
        // Unit, pool, tenant must run in this order: pool p names unit u and tenant t1 names pool
        // p.
        for (String s : new String[] {"RESOURCE UNIT u MAX_CPU = 1, MEMORY_SIZE = '1G'", "RESOURCE POOL p UNIT = "
                + "'u', UNIT_NUM = 1, ZONE_LIST = ('z1')", "TENANT t1 RESOURCE_POOL_LIST = ('p')"}) {
            operators.createObOperator(a).execute("CREATE " + s);
        }
        // Syncs the first cluster so that the metadb knows the new tenant before it is looked up.
        call(post(C + "/" + a + "/sync"));
        // Takes the second tenant the repository returns as t1; this relies on that order.
        t1 = tenants.findByObClusterId(a).get(1).getId();
        p = C + "/" + a + "/tenants/" + t1 + "/";
        for (String s : new String[] {"CREATE DATABASE d", "CREATE TABLE d.r (id INT, v VARCHAR(9))", "INSERT INTO "
                + "d.r VALUES (1, 'a')"}) {
            sql(t1, s);
        }
        // Both destinations are set before ARCHIVELOG and BACKUP, which write into them.
        for (String s : new String[] {"SET DATA_BACKUP_DEST = 'file://" + dir + "/data'", "SET LOG_ARCHIVE_DEST "
                + "= 'LOCATION=file://" + dir + "/log'", "ARCHIVELOG", "BACKUP"}) {
            operators.createObOperator(a).execute("ALTER SYSTEM " + s + " TENANT = t1");
        }
    }

    private long standby(String name) throws Exception {
        // task waits for creation to finish, so the lookup by name on the second cluster finds the
        // tenant.
        task(post(b + "tenants/createStandbyTenant"), body(name, "Ro@Pass12"));
        return tenant(bid, name).getId();
    }

    private String body(String name, String password) {
        // Request for a standby of t1 with the given read-only password, pointing both backup
        // paths at dir.
        return "{\"primaryTenantId\":" + t1 + ",\"tenantName\":\"" + name + "\",\"standbyROPassword\":\""
                + password + "\",\"backupConfig\":{\"dataBackupPath\":\"" + dir + "\",\"logBackupPath\":\""
                + dir + "\"}}";
    }

    private void sql(long tenantId, String sql) {
        operators.createTenantObOperator(tenantId).execute(sql);
    }

    private List<String> rows(long tenantId) {
        // Each row reads as id joined to v, for example (2, 'b') as "2b", ordered by id so that
        // lists can be compared.
        return operators.createTenantObOperator(tenantId).query("SELECT CONCAT(id, v) FROM d.r ORDER BY id",
                String.class);
    }
}
