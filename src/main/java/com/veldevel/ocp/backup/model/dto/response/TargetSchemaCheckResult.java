package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/**
 * Whether the target tenant of a database or table restore can take the restored objects.
 */
@Data
public class TargetSchemaCheckResult {
}
