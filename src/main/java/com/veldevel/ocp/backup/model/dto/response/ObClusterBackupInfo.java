package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/**
 * Backups of one cluster found in a backup storage.
 */
@Data
public class ObClusterBackupInfo {
}
