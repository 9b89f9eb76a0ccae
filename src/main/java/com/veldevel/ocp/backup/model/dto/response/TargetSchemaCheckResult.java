package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.Data;

/** Whether the target tenant of a database or table restore can take the restored objects. */
@Data
public class TargetSchemaCheckResult {

    private boolean passed;
    private List<String> conflictTables;
}
