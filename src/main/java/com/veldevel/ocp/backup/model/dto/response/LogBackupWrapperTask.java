package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/**
 * A log backup task.
 */
@Data
public class LogBackupWrapperTask {
}
