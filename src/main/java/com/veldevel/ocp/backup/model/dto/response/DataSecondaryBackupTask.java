package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/**
 * A data secondary backup task.
 */
@Data
public class DataSecondaryBackupTask {
}
