package com.veldevel.ocp.backup.model.dto;

import lombok.Data;

/**
 * The backup state of one cluster or tenant in detail: its strategy, archiving and backups so far.
 */
@Data
public class ClusterBackupInfoDetail {
}
