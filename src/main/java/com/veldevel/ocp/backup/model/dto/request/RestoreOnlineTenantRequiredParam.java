package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * A restore of a managed tenant's backup into a new tenant of the restore cluster, or of its databases and tables
 * into an existing tenant.
 */
@Data
public class RestoreOnlineTenantRequiredParam {

    private ObBackupObject obBackupObject;
    private Long restoreClusterId;
    private String restoreTenantName;
    /** Physical: the time to restore to, the latest archived without. */
    private OffsetDateTime restoreTime;
    /** An existing tenant to restore databases or tables into (its id), when given. */
    private RestoreTenantInfoParam restoreTenantInfoParam;
    /** Into an existing tenant: the databases restored whole, and the tables (database.table). */
    private List<String> databaseList;
    private List<String> tableList;
}
