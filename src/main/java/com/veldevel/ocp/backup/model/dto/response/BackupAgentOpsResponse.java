/*
 * Reports whether an agent operation succeeded, together with a message.
 */
package com.veldevel.ocp.backup.model.dto.response;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BackupAgentOpsResponse {

    private boolean success;
    private String message;
}
