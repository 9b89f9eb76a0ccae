package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/**
 * Backups of one tenant found in its backup storage.
 */
@Data
public class ObTenantBackupInfo {
}
