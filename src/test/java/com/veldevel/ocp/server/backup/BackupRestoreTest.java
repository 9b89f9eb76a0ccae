/*
 * Exercises backup storage checks and a physical backup and restore cycle on a cluster with
 * tenants. storageTests probes a file path, an object store stub with a wrong secret, and the S3
 * advanced config list. backupListsAndRestore seeds tenants 1 and 2 and configures file data
 * storage with separate S3 log storage. It runs a backup, changes rows, and restores tenant 1
 * twice: as t3 at the latest point, and as t4 at a time taken just after the backup. The two
 * restores therefore hold different rows. It also checks task listings, backup info read from the
 * storage paths, and the restore source endpoints.
 */
package com.veldevel.ocp.server.backup;

import com.veldevel.ocp.server.cluster.ClusterTestBase;
import com.veldevel.stubs.storage.ObjectStoreStub;

import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Storage tests, backups now, task lists and restores. */
class BackupRestoreTest extends ClusterTestBase {

    private static final String B = "/api/v2/backup";
    private static final String ROWS = "SELECT CONCAT(id, v) FROM d1.r ORDER BY id";
    private static final String OPS = "$.data.backupObjectOpsResultList[0].taskIdList[0]";
    /**
     * JSON path of the response's success flag.
     */
    private static final String OK = "$.successful";

    @Test
    void storageTests() throws Exception {
        String test = B + "/config/storages/test";
        call(post(test), "{\"obBackupStorageBaseInfo\":{\"storageType\":\"FILE\",\"path\":\"/tmp\"}}")
                .andExpect(jsonPath(OK).value(true));
        try (ObjectStoreStub s3 = new ObjectStoreStub(0, "AK", "SK", "bk")) {
            // The config is built with the secret wrong, which does not match the stub's, so the
            // storage test must report failure.
            call(post(test), "{\"obBackupStorageBaseInfo\":" + s3(s3, "wrong") + "}")
                    .andExpect(error("BACKUP_STORAGE_TEST_FAILED"));
        }
        call(get(B + "/restore/storage/advanced-configs?storageType=S3"))
                .andExpect(jsonPath("$.data[0].name").value("s3_region"));
    }

    @Test
    void backupListsAndRestore() throws Exception {
        long id = cluster("p19bk", 44);
        var tn = tenants.findByObClusterId(id);
        // Tenants at positions 1 and 2 get the same table. Row 1 holds the tenant's own name, so
        // restored rows show which tenant they came from.
        for (var t : tn.subList(1, 3)) {
            var tenant = operators.createTenantObOperator(t);
            tenant.execute("CREATE DATABASE d1");
            tenant.execute("CREATE TABLE d1.r (id INT PRIMARY KEY, v VARCHAR(9))");
            tenant.execute("INSERT INTO d1.r VALUES (1, ?), (2, 'b')", t.getName());
        }
        String dir = Files.createTempDirectory("p19").toString();
        String t1 = "{\"clusterId\":" + id + ",\"tenantId\":" + tn.get(1).getId() + "}";
        try (ObjectStoreStub s3 = new ObjectStoreStub(0, "AK", "SK", "bk")) {
            call(post(B + "/config/backupStrategy"), "{\"obBackupObjectList\":[" + t1 + "],\"backupMode\":"
                    + "\"PHYSICAL_BACKUP\",\"obBackupStorageConfig\":{\"obBackupStorageBaseInfo\":{\"storageType\":"
                    + "\"FILE\",\"path\":\"" + dir + "\"},\"logStorageMode\":\"INDEPENDENT\","
                    + "\"logBackupStorageBaseInfo\":" + s3(s3, "SK") + "}}");
            call(get(B + "/ability?clusterId=" + id)).andExpect(data("logBackup", true));
            String object = "{\"obBackupObject\":" + t1 + "}";
            call(post(B + "/check"), object).andExpect(data("passed", true));
            call(post(B + "/backupNow"), object).andExpect(jsonPath(OPS).value(1));
            // Taken after backupNow returns and before the next writes, so a restore to this time
            // lacks row 3 and the update of row 2.
            OffsetDateTime before = OffsetDateTime.now();
            var source = operators.createTenantObOperator(tn.get(1));
            source.execute("INSERT INTO d1.r VALUES (3, 'c')");
            source.execute("UPDATE d1.r SET v = 'B' WHERE id = 2");
            // Suspends log backup for tenant 1 and checks that the cluster's log task shows
            // SUSPEND before resuming it.
            call(post(B + "/task/logBackup/suspend"), t1).andExpect(jsonPath(OPS).value(1));
            call(get(B + "/task/logBackupTasks")).andExpect(jsonPath("$.data.contents[?(@.clusterId == "
                    + id + ")].status", contains("SUSPEND")));
            call(post(B + "/task/logBackup/resume"), t1);
            call(get(B + "/task/dataBackupTasks?clusterId=" + id))
                    .andExpect(data("contents[*].tenantName", contains("t1")));

            String online = "{\"backupTenantStatus\":\"ONLINE\",\"restoreOnlineTenantRequiredParam\":{"
                    + "\"obBackupObject\":" + t1 + ",\"restoreClusterId\":" + id + ",\"restoreTenantName\":\"t3\"}}";
            // A latest-point restore preview is expected to list one backup set and two log
            // pieces.
            call(post(B + "/restore/preview"), online)
                    .andExpect(data("contents[*].type", contains("BACKUP_SET", "BACKUP_PIECE", "BACKUP_PIECE")));
            call(post(B + "/restore"), online).andExpect(jsonPath(OPS).value(1));
            // The same request renamed to t4, with restoreTime set to before, making it a
            // point-in-time restore.
            call(post(B + "/restore"), online.replace("t3\"", "t4\",\"restoreTime\":\"" + before + "\""));
            // Backup info is read from paths below the cluster and tenant names; the replace turns
            // the S3 path bk/p19 into bk/p19/p19bk/t1.
            call(post(B + "/info"), "{\"obBackupStorageBaseInfo\":{\"storageType\":\"FILE\",\"path\":\"" + dir
                    + "/p19bk/t1\"},\"logStorageMode\":\"INDEPENDENT\",\"logBackupStorageBaseInfo\":"
                    + s3(s3, "SK").replace("p19\"", "p19/p19bk/t1\"") + "}")
                    .andExpect(data("contents[0].dataSets[*].backupSetId", contains(1)));
        }
        // Tenants are reloaded because the restores added two; positions 3 and 4 are read as t3
        // and t4.
        tn = tenants.findByObClusterId(id);
        // t3 is restored to the latest point, so it has row 2 updated to B and row 3 added.
        assertEquals(List.of("1t1", "2B", "3c"), operators.createTenantObOperator(tn.get(3)).query(ROWS, String.class));
        assertEquals(List.of("1t1", "2b"), operators.createTenantObOperator(tn.get(4)).query(ROWS, String.class));
        // The listing is expected in reverse creation order, t4 before t3.
        call(get(B + "/task/restoreTasks?restoreClusterName=p19bk"))
                .andExpect(data("contents[*].restoreTenantName", contains("t4", "t3")));
        String restore = B + "/restore/";
        call(post(restore + "addRestoreSource?restoreSources=file:///p19/a&restoreClusterId=" + id))
                .andExpect(jsonPath(OK).value(true));
        call(post(restore + "clearRestoreSource?restoreClusterId=" + id)).andExpect(jsonPath(OK).value(true));
        // No restore task with id 9 is expected for this cluster.
        call(post(B + "/task/restore/cancel?taskId=9&clusterId=" + id)).andExpect(error("COMMON_NOT_FOUND"));
    }

    /**
     * Builds an S3 storage JSON with the stub's endpoint and path bk/p19. The secret is a
     * parameter so callers can send a matching or a wrong one.
     */
    private static String s3(ObjectStoreStub s3, String secret) {
        return "{\"storageType\":\"S3\",\"path\":\"bk/p19\",\"endpoint\":\"" + s3.getEndpoint()
                + "\",\"accessKeyId\":\"AK\",\"accessKeySecret\":\"" + secret + "\"}";
    }
}
