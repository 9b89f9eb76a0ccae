/*
 * Groups the per-object operation results under one backup task type; Lombok generates a builder
 * and both no-argument and all-argument constructors.
 */
package com.veldevel.ocp.backup.model.dto.response;

import com.veldevel.ocp.backup.enums.ObBackupTaskType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupCommonResponse {

    private ObBackupTaskType obBackupTaskType;
    private List<BackupObjectOpsResult> backupObjectOpsResultList;
}
