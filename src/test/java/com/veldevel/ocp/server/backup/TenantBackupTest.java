/*
 * Checks tenant-scoped backup and table-level restore endpoints on a cluster whose tenant 1 holds
 * databases d1 and d2, and whose tenant 2 already has d1.s. setUp runs once per class, guarded by
 * the static path. It configures and runs a physical backup of tenant 1, inserts row 2, records
 * mid, and inserts row 3, so a restore at mid holds rows 1 and 2. The main test lists what is
 * recoverable at mid, checks conflicts, and restores d2 and d1.r into tenant 2. rules checks
 * rejected inputs, and that a user with a tenant read role may test storage but not against hosts.
 */
package com.veldevel.ocp.server.backup;

import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Tenant backup endpoints: t1 backed up, its info, recoverable objects, their restore into t2. */
class TenantBackupTest extends ClusterTestBase {

    private static final String BAD = "BACKUP_COMMON_REQUEST_PARAMETER_INVALID";
    /**
     * Static so both tests share the one-time setup; each is assigned inside setUp.
     */
    private static long id;
    private static String path;
    private static String t1;
    private static String t2;
    private static OffsetDateTime mid;

    @Test
    void backUpListRestoreDatabasesAndTables() throws Exception {
        // Either test may run first; setUp builds the data on its first call and returns the saved
        // path afterwards.
        String t = setUp();
        call(get(t + "/backup/info")).andExpect(data("tenantName", "t1"))
                .andExpect(data("dataSets[*].backupSetId", contains(1)));
        call(get(t + "/backup/recoveryDatabases").param("restoreTime", mid.toString()))
                .andExpect(data("databases", contains("d1", "d2")));
        call(get(t + "/backup/recoveryTables").param("restoreTime", mid.toString()).param("databaseName", "d1"))
                .andExpect(data("tables", contains("d1.r", "d1.s")));
        // Restoring all of d1 collides with d1.s already in tenant 2, so the check fails and names
        // that table.
        call(post(t + "/restore/check"), restore("\"d1\"", "")).andExpect(data("passed", false))
                .andExpect(data("conflictTables", contains("d1.s")));
        // Taking d2 whole but only table d1.r from d1 avoids the conflicting d1.s.
        String d2AndR = restore("\"d2\"", "\"d1.r\"");
        call(post(t + "/restore/check"), d2AndR).andExpect(data("passed", true));
        call(post(t + "/backup/restore"), d2AndR).andExpect(data("backupObjectOpsResultList[0].taskIdList[0]", 1));
        ObOperator target = operators.createTenantObOperator(tenants.findByObClusterId(id).get(2));
        // Only rows 1 and 2 come back, because row 3 was written after mid.
        assertEquals(List.of("1a", "2b"), target.query("SELECT CONCAT(id, v) FROM d1.r ORDER BY id", String.class));
        assertEquals(List.of(7), target.query("SELECT id FROM d2.q", Integer.class));
        call(get(t + "/backup/task/dataBackupTasks")).andExpect(data("contents[*].tenantName", contains("t1")));
        call(get(t + "/backup/task/restoreTasks").param("restoreClusterName", "t20bk"))
                .andExpect(data("contents[*].restoreTenantName", contains("AUX_RECOVER$1")));
    }

    @Test
    void rules() throws Exception {
        String t = setUp();
        // The full-d1 restore that the check flagged fails in the database instead of as a
        // parameter error.
        call(post(t + "/backup/restore"), restore("\"d1\"", "")).andExpect(error("OB_OPERATION_FAILED"));
        // A restore time long before the backup is rejected as invalid.
        call(post(t + "/backup/restore"), restore("", "\"d1.r\"").replace(mid.toString(), "2000-01-01T00:00:00Z"))
                .andExpect(error(BAD));
        // A restore time one day after mid is also rejected.
        call(get(t + "/backup/recoveryTables").param("restoreTime", mid.plusDays(1).toString()))
                .andExpect(error(BAD));
        // A table name containing a semicolon and another word is refused as invalid.
        call(post(t + "/restore/check"), restore("", "\"d1.r; DROP\"")).andExpect(error(BAD));
        var reader = login(user("tb", role("tb-", "TENANT", "READ", null).getName()).getUsername(), PASSWORD);
        String test = t + "/backup/config/storages/test";
        String log = "{\"storageRole\":\"LOG\",\"obBackupStorageBaseInfo\":{\"storageType\":\"FILE\",\"path\":"
                + "\"/tmp\"}";
        call(reader, post(test), log + "}").andExpect(jsonPath("$.successful").value(true));
        // The same read-role user may test a log storage without hosts, but naming a host is
        // forbidden.
        call(reader, post(test), log + ",\"hostIdList\":" + hostIds("127.0.48.1") + "}")
                .andExpect(error("COMMON_FORBIDDEN"));
    }

    private String setUp() throws Exception {
        // path is assigned once the tenant data exists; after that, every later call skips this
        // block.
        if (path == null) {
            id = cluster("t20bk", 48);
            var tn = tenants.findByObClusterId(id);
            ObOperator source = operators.createTenantObOperator(tn.get(1));
            for (String sql : new String[] {"CREATE DATABASE d1", "CREATE DATABASE d2", "CREATE TABLE d1.r (id INT "
                    + "PRIMARY KEY, v VARCHAR(9))", "CREATE TABLE d1.s (id INT)", "CREATE TABLE d2.q (id INT)",
                    "INSERT INTO d1.r VALUES (1, 'a')", "INSERT INTO d2.q VALUES (7)"}) {
                source.execute(sql);
            }
            ObOperator target = operators.createTenantObOperator(tn.get(2));
            target.execute("CREATE DATABASE d1");
            target.execute("CREATE TABLE d1.s (id INT)");
            path = C + "/" + id + "/tenants/" + tn.get(1).getId();
            String dir = Files.createTempDirectory("t20").toString();
            call(post(path + "/backup/config/backupStrategy"), "{\"backupMode\":\"PHYSICAL_BACKUP\","
                    + "\"obBackupStorageConfig\":{\"obBackupStorageBaseInfo\":{\"storageType\":\"FILE\",\"path\":\""
                    + dir + "\"},\"logStorageMode\":\"SAME_AS_DATA\"}}");
            t1 = "{\"clusterId\":" + id + ",\"tenantId\":" + tn.get(1).getId() + "}";
            // The restore target is given only by tenant 2's id.
            t2 = "{\"id\":" + tn.get(2).getId() + "}";
            call(get(path + "/backup/config/backupStrategy")).andExpect(data("backupMode", "PHYSICAL_BACKUP"));
            call(post(path + "/backup/config/backupStrategy/startSchedule"));
            call(post(path + "/backup/check"), "{\"obBackupObject\":" + t1 + "}").andExpect(data("passed", true));
            call(post(path + "/backup/backupNow"), "{\"obBackupObject\":" + t1 + "}");
            call(get(path + "/backup/overview")).andExpect(data("dataBackupCount", 1));
            source.execute("INSERT INTO d1.r VALUES (2, 'b')");
            // Taken between the two inserts, so restoring at mid keeps row 2 but not row 3.
            mid = OffsetDateTime.now();
            source.execute("INSERT INTO d1.r VALUES (3, 'c')");
        }
        return path;
    }

    /**
     * Builds a restore body at mid from t1 into t2. The arguments are raw JSON list items, so
     * callers quote names themselves, and an empty string gives an empty list.
     */
    private static String restore(String databases, String tables) {
        return "{\"obBackupObject\":" + t1 + ",\"restoreTenantInfoParam\":" + t2 + ",\"restoreTime\":\"" + mid
                + "\",\"databaseList\":[" + databases + "],\"tableList\":[" + tables + "]}";
    }
}
