package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/**
 * Result of the checks before a data backup.
 */
@Data
public class DataBackupPreCheckResult {
}
