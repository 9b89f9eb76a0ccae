/*
 * Request restoring a known backup object into a target cluster under a new tenant name at a
 * restore time, with tenant settings and database and table lists.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.ObBackupObject;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class RestoreOnlineTenantRequiredParam {

    private ObBackupObject obBackupObject;
    private Long restoreClusterId;
    private String restoreTenantName;
    private OffsetDateTime restoreTime;
    private RestoreTenantInfoParam restoreTenantInfoParam;
    private List<String> databaseList;
    private List<String> tableList;
}
