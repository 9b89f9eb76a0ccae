package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/**
 * A log secondary backup task.
 */
@Data
public class LogSecondaryBackupTask {
}
