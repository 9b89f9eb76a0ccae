/*
 * Lombok data holder for a sampling inspection config: id, restore cluster id, objects to inspect,
 * schedule status, last start time and creation time.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.BackupScheduleStatus;
import com.veldevel.ocp.backup.model.OcpBackupObject;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class OcpBackupSamplingInspectConfig {

    private Long id;
    private Long restoreClusterId;
    private List<OcpBackupObject> ocpBackupObjects;
    private BackupScheduleStatus status;
    private OffsetDateTime lastStartTime;
    private OffsetDateTime createTime;
}
