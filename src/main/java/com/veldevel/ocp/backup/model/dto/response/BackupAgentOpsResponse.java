package com.veldevel.ocp.backup.model.dto.response;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Result of an operation on a backup agent service. */
@Data
@AllArgsConstructor
public class BackupAgentOpsResponse {

    private boolean success;
    private String message;
}
