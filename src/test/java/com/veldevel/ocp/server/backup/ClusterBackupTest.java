/*
 * Drives a cluster's backup and restore API over HTTP and checks the answers against the cluster's
 * own system views and the backup directory on disk. The cluster is built lazily and kept in a
 * static field, so both tests share it whichever runs first. The second and third tenants each get
 * a table holding their own name. clusterBackups is one ordered scenario in which each step relies
 * on the state left by the ones before it: configure, back up, inspect, change log pieces, delete
 * sets, schedule, restore, drop the strategy. rulesAndErrors checks only requests that must be
 * refused.
 */
package com.veldevel.ocp.server.backup;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** A cluster's backups through its endpoints, on a stand-in cluster with two tenants holding rows. */
class ClusterBackupTest extends ClusterTestBase {

    private static final String INVALID = "BACKUP_COMMON_REQUEST_PARAMETER_INVALID";
    /**
     * JsonPath to every backup set id in a data-set listing. It is used both as a matcher path and
     * by sets to count the listing.
     */
    private static final String SETS = "$.data.contents[*].backupSetId";

    /**
     * JUnit makes a new test instance for each method, so the id is static to survive between
     * clusterBackups and rulesAndErrors; null means the cluster has not been built yet.
     */
    private static Long id;

    private long cluster() throws Exception {
        if (id == null) {
            // The cluster name becomes the first path segment under the storage directory, as the
            // checks on c20bk/t1/data later show.
            id = cluster("c20bk", 47);
            // subList(1, 3) takes the second and third tenants. Each gets a database d1 with one
            // row holding the tenant's name, so a restored copy can be traced back to the tenant
            // it came from.
            for (var t : tenants.findByObClusterId(id).subList(1, 3)) {
                var tenant = operators.createTenantObOperator(t);
                tenant.execute("CREATE DATABASE d1");
                tenant.execute("CREATE TABLE d1.r (v VARCHAR(9))");
                tenant.execute("INSERT INTO d1.r VALUES (?)", t.getName());
            }
        }
        return id;
    }

    @Test
    void clusterBackups() throws Exception {
        long id = cluster();
        var sys = operators.createObOperator(id);
        // A fresh temporary directory serves as FILE storage. Its path is read back through
        // /storage and reappears in the restore task's backupDest.
        String dir = Files.createTempDirectory("c20").toString();
        String b = C + "/" + id + "/backup";
        String strategy = b + "/config/backupStrategy";
        call(post(strategy), "{\"backupMode\":\"PHYSICAL_BACKUP\",\"obBackupStorageConfig\":{\"obBackupStorageBaseInfo"
                + "\":{\"storageType\":\"FILE\",\"path\":\"" + dir + "\"},\"logStorageMode\":\"SAME_AS_DATA\"}}");
        call(post(b + "/check"), "{}").andExpect(data("passed", true));
        // Each round starts one task per tenant, and task ids count per tenant. Round 0 expects
        // ids 1,1 and round 1 expects 2,2.
        for (int i = 0; i < 2; i++) {
            call(post(b + "/backupNow"), "{\"obBackupObject\":{}}")
                    .andExpect(data("backupObjectOpsResultList[*].taskIdList[0]", contains(i + 1, i + 1)));
        }
        // Two rounds times two tenants gives 4 data backups, and each tenant has a log backup
        // still in DOING.
        call(get(b + "/overview")).andExpect(data("dataBackupCount", 4))
                .andExpect(data("logBackupTasks[*].status", contains("DOING", "DOING")));
        call(get(b + "/storage")).andExpect(data("obBackupStorageConfig.obBackupStorageBaseInfo.path", dir));
        call(get(b + "/data/sets")).andExpect(data("contents[*].tenantName", contains("t2", "t1", "t2", "t1")));
        call(get(b + "/info")).andExpect(data("dataSets", hasSize(4)));
        call(get(b + "/task/listTenantRecentDataBackupTasks")).andExpect(data("contents[*].taskCount", contains(2, 2)));
        // A one-hour window ending now covers all four backups just taken, giving 4 storage
        // points.
        call(get(b + "/monitor/storage/stats").param("startTime", OffsetDateTime.now().minusHours(1).toString())
                .param("endTime", OffsetDateTime.now().toString())).andExpect(data("points", hasSize(4)));
        // Reads each tenant's archive destination value, ordered by tenant id, through the sys
        // operator, so the effect of the piece endpoints is seen inside the cluster.
        String pieces = "SELECT VALUE FROM CDB_OB_ARCHIVE_DEST ORDER BY TENANT_ID";
        // periodDays=3 shows up as "3d" for both tenants. The bare /destination call that follows
        // leaves "1d".
        call(post(b + "/log/piece?periodDays=3"));
        assertEquals(List.of("3d", "3d"), sys.query(pieces, String.class));
        call(post(b + "/destination"));
        assertEquals(List.of("1d", "1d"), sys.query(pieces, String.class));
        // Deleting data sets removes the first round's sets. Only set id 2 remains per tenant, and
        // t1's backup_set_1 directory is gone from disk.
        call(delete(b + "/data/sets"));
        call(get(b + "/data/sets")).andExpect(jsonPath(SETS, contains(2, 2)));
        assertFalse(Files.exists(Path.of(dir, "c20bk/t1/data/backup_set_1")));
        call(get(b + "/task/cleanExpirationDataTasks")).andExpect(data("contents", hasSize(2)));
        var t1 = tenants.findByObClusterId(id).get(1);
        call(get(C + "/" + id + "/tenants/" + t1.getId() + "/backup/task/dataBackupTasks"))
                .andExpect(data("contents[*].tenantName", contains(t1.getName())));
        // The schedule is stopped before patching, so the status read later is STOPPED. The empty
        // patch must leave the every-second cron set by the first patch.
        call(post(strategy + "/stopSchedule"));
        call(patch(strategy), "{\"fullBackupCron\":\"* * * * * *\"}");
        call(patch(strategy), "{}");
        call(get(strategy)).andExpect(data("status", "STOPPED")).andExpect(data("fullBackupCron", "* * * * * *"));
        // After the delete only 2 sets remain, so the every-second schedule must add at least two
        // more. The loop polls every 500 ms for at most 60 rounds, about 30 s.
        call(post(strategy + "/startSchedule"));
        for (int i = 0; i < 60 && sets(b) < 4; i++) {
            Thread.sleep(500);
        }
        // The schedule is stopped before the final assertion so it does not go on creating sets.
        call(post(strategy + "/stopSchedule"));
        assertFalse(sets(b) < 4);
        // Restores the second tenant (t1) online into a new tenant t3 in the same cluster. id
        // reads the restore task id from the first ops result.
        long job = id(call(post(b + "/restore"), "{\"backupTenantStatus\":\"ONLINE\",\"restoreOnlineTenantRequired"
                + "Param\":{\"obBackupObject\":{\"clusterId\":" + id + ",\"tenantId\":" + tenants.findByObClusterId(id)
                .get(1).getId() + "},\"restoreClusterId\":" + id + ",\"restoreTenantName\":\"t3\"}}"),
                "$.data.backupObjectOpsResultList[0].taskIdList[0]");
        call(get(b + "/task/restoreTask?taskId=" + job)).andExpect(data("restoreTenantName", "t3"))
                .andExpect(data("backupDest", "file://" + dir + "/c20bk/t1/data"));
        var t3 = tenant(id, "t3");
        // t3 holding the single row "t1" proves the data came from t1's backup.
        assertEquals(List.of("t1"), operators.createTenantObOperator(t3).query("SELECT v FROM d1.r", String.class));
        // Once the strategy is deleted, reading it returns no data field at all.
        call(delete(strategy));
        call(get(strategy)).andExpect(jsonPath("$.data").doesNotExist());
    }

    @Test
    void rulesAndErrors() throws Exception {
        String b = C + "/" + cluster() + "/backup";
        // Tenant 999999 is taken as absent from the cluster.
        call(post(b + "/backupNow"), "{\"obBackupObject\":{\"tenantId\":999999}}")
                .andExpect(error("COMMON_NOT_FOUND"));
        // periodDays=9 is refused, while the value 3 used in clusterBackups is accepted.
        call(post(b + "/log/piece?periodDays=9")).andExpect(error(INVALID));

        // No strategy exists here in either test order: clusterBackups deletes its strategy at the
        // end, and otherwise none was ever configured.
        call(post(b + "/config/backupStrategy/startSchedule")).andExpect(error("COMMON_NOT_FOUND"));
        call(get(b + "/task/restoreTask?taskId=99")).andExpect(error("COMMON_NOT_FOUND"));
        String file = "{\"storageType\":\"FILE\",\"path\":\"/tmp\"}";
        // An offline restore preview pointing at /tmp for both data and logs must be rejected as
        // invalid.
        call(post(b + "/restore/preview"), "{\"backupTenantStatus\":\"OFFLINE\",\"restoreOfflineTenantRequiredParam\":{"
                + "\"obBackupStorageBaseInfo\":" + file + ",\"logStorageMode\":\"SAME_AS_DATA\","
                + "\"logBackupStorageBaseInfo\":" + file + "}}").andExpect(error(INVALID));
        // "daily" is not a cron expression, so the whole strategy is refused.
        call(post(b + "/config/backupStrategy"), "{\"fullBackupCron\":\"daily\",\"obBackupStorageConfig\":{"
                + "\"obBackupStorageBaseInfo\":" + file + "}}").andExpect(error(INVALID));
    }

    /**
     * Counts the backup sets currently listed by fetching the listing and applying SETS.
     */
    private int sets(String backup) throws Exception {
        return JsonPath.<List<?>>read(text(call(get(backup + "/data/sets"))), SETS).size();
    }
}
