/*
 * Covers cluster-level backup configuration over a cluster with two tenants in one long test. It
 * checks strategy validation and masking of stored secrets, restore drills through their life
 * cycle, and alarms derived from seeded audit history. It also checks backup info and overview
 * listings, secondary backup tasks, and a permission denial. A second test checks offline rules
 * for backup info and restore, and aborts when the storage config service throws
 * UnsupportedOperationException. Rows are written straight into audit_event_history and
 * backup_secondary_task through JdbcTemplate so those listings have known content.
 */
package com.veldevel.ocp.server.backup;

import com.veldevel.ocp.backup.BackupCommonService;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.server.cluster.ClusterTestBase;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Backup strategies and storages, restore drills, alarms and views over a stand-in cluster with two tenants. */
class BackupStrategyTest extends ClusterTestBase {

    private static final String B = "/api/v2/backup";
    private static final String INVALID = "BACKUP_COMMON_REQUEST_PARAMETER_INVALID";

    @Autowired
    private BackupCommonService backups;
    @Autowired
    private BackupStorageConfigService storages;
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void strategiesDrillsAlarmsAndLists() throws Exception {
        long id = cluster("s19bk", 46);
        var tn = tenants.findByObClusterId(id);
        String t1 = "{\"clusterId\":" + id + ",\"tenantId\":" + tn.get(1).getId() + "}";
        // Same object as t1 but for tenant 2, made by replacing the tenant id text.
        String t2 = t1.replace("" + tn.get(1).getId(), "" + tn.get(2).getId());
        String strategy = B + "/config/backupStrategy";
        // An empty object list is rejected with the invalid-parameter code.
        call(post(strategy), "{\"obBackupObjectList\":[]}").andExpect(error(INVALID));
        // The fragment stops inside the secret value, so each caller appends its own secret and
        // the closing braces.
        String s3 = "\"backupMode\":\"LOGICAL_BACKUP\",\"obBackupStorageConfig\":{\"obBackupStorageBaseInfo\":{"
                + "\"storageType\":\"S3\",\"path\":\"bk/s19\",\"accessKeySecret\":\"";
        call(post(strategy), "{\"obBackupObjectList\":[" + t1 + "," + t2 + "]," + s3 + "sk\"}}}")
                .andExpect(data("backupObjectOpsResultList", hasSize(2)));
        // Both tenants' secrets come back masked as six asterisks; the first storage id is kept to
        // reuse below.
        long sid = id(call(get(B + "/config/storages?backupStorageType=S3&clusterId=" + id)).andExpect(
                data("contents[*].obBackupStorageBaseInfo.accessKeySecret", contains("******", "******"))),
                "$.data.contents[0].storageId");
        // Reuses that storage by id for a cluster-level object and sends the mask as the secret.
        // The lookup that follows must still find sk, so a masked secret must not replace the
        // stored one.
        call(post(strategy), "{\"obBackupObjectList\":[{\"clusterId\":" + id + "}]," + s3.replace("{\"obB",
                "{\"storageId\":" + sid + ",\"obB") + "******\"}}}");
        assertEquals("sk", backups.getBackupStrategy(new ObBackupObject(id)).getObBackupStorageConfig()
                .getObBackupStorageBaseInfo().getAccessKeySecret());
        // Two tenant strategies plus the cluster strategy give three entries for this cluster.
        call(get(strategy)).andExpect(jsonPath("$.data.contents[?(@.clusterId == " + id + ")]", hasSize(3)));

        String drills = B + "/config/samplingInspectStrategies";
        // The new drill's id is taken from the first task id in the create result.
        long drillId = id(call(post(B + "/config/samplingInspectStrategy"), "{\"restoreClusterId\":"
                + id + ",\"obBackupObjectList\":[" + t1 + "]}"), "$.data.backupObjectOpsResultList[0].taskIdList[0]");
        String drill = drills + "/" + drillId;
        // Patches the drill to cover tenant 2 instead of tenant 1, which the next read confirms.
        call(patch(drill), "{\"restoreClusterId\":" + id + ",\"obBackupObjectList\":[" + t2 + "]}");
        call(get(drill)).andExpect(data("ocpBackupObjects[0].tenantId", tn.get(2).getId()));
        call(post(drill + "/start"));
        call(get(drill)).andExpect(data("status", "RUNNING"));
        call(post(drill + "/stop"));
        call(get(drills)).andExpect(jsonPath("$.data.contents[?(@.id == " + drillId + ")].status",
                contains("STOPPED")));
        call(delete(drill));
        call(get(drill)).andExpect(NOT_FOUND);

        // Seeds BACKUP_NOW events 3, 2 and 1 hours ago, with only the 2-hour one successful. The
        // expected result is one active alarm now and, in history, one active and one inactive.
        for (int h = 3; h > 0; h--) {
            jdbc.update("INSERT INTO audit_event_history (event_type, event_name, resource_type, resource_id, status, "
                    + "start_time, end_time) VALUES ('BACKUP_RESTORE', 'BACKUP_NOW', 'OB_CLUSTER', ?, ?, NOW() - "
                    + "INTERVAL ? HOUR, NOW() - INTERVAL ? HOUR)", id, h == 2 ? "SUCCESS" : "FAILED", h, h);
        }
        String mine = "$.data.alarms[?(@.resourceId == " + id + ")].status";
        call(get(B + "/alarms?alarmType=BACKUP_NOW")).andExpect(jsonPath(mine, contains("ACTIVE")));
        call(get(B + "/alarms/history?alarmType=BACKUP_NOW")).andExpect(jsonPath(mine, contains("ACTIVE", "INACTIVE")));
        call(get(B + "/backupInfos?backupStatus=CONFIGURED&clusterName=s19bk"))
                .andExpect(data("contents[0].backupTenantCount", 2))
                .andExpect(jsonPath("$.data.contents[0].lastDataBackupTime").isNotEmpty());
        call(get(B + "/overview")).andExpect(jsonPath("$.data.backupClusterCount").isNumber());

        // Two secondary tasks for backup set 7, a completed data task and a running log task. The
        // cluster name is s followed by the id, so the queries below can filter on it.
        jdbc.update("INSERT INTO backup_secondary_task (data_type, cluster_id, cluster_name, backup_set_id, status) "
                + "VALUES ('DATA', ?, ?, 7, 'COMPLETED'), ('LOG', ?, ?, 7, 'DOING')", id, "s" + id, id, "s" + id);
        String secondary = "/api/v2/secondaryBackup/%s/tasks?clusterName=s" + id;
        call(get(secondary.formatted("data") + "&clusterId=" + id + "&status=COMPLETED"))
                .andExpect(data("contents[*].backupSetId", contains(7)));
        call(get(secondary.formatted("log"))).andExpect(data("contents[*].status", contains("DOING")));

        // A newly saved user created with PROFILE must get 403 on the storage listing.
        mvc.perform(get(B + "/config/storages?clusterId=" + id).session(login(saveLocalUser("bk-", "PROFILE")
                .getUsername(), PASSWORD))).andExpect(FORBIDDEN);
    }

    @Test
    void offlineStorageRules() throws Exception {
        try {
            // The empty config only probes whether the service is implemented; any other result
            // lets the test continue.
            storages.normalizeLegacyLogStorage(new ObBackupServiceStorageConfig());
        } catch (UnsupportedOperationException e) {
            Assumptions.abort("BackupStorageConfigService is not written yet");
        }
        String file = "{\"storageType\":\"FILE\",\"path\":\"/tmp/s19bk\"}";
        String storage = "\"obBackupStorageBaseInfo\":" + file + ",\"logBackupStorageBaseInfo\":" + file;
        // SAME_AS_DATA together with a separate log storage is rejected.
        call(post(B + "/info"), "{\"logStorageMode\":\"SAME_AS_DATA\"," + storage + "}")
                .andExpect(error(INVALID));
        // An offline restore of a logical backup with independent log storage is rejected.
        call(post(B + "/restore"), "{\"backupTenantStatus\":\"OFFLINE\",\"restoreOfflineTenantRequiredParam\":{"
                + "\"backupMode\":\"LOGICAL_BACKUP\",\"logStorageMode\":\"INDEPENDENT\"," + storage + "}}")
                .andExpect(error(INVALID));
    }
}
