package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/**
 * Result of an operation on a backup agent service.
 */
@Data
public class BackupAgentOpsResponse {
}
