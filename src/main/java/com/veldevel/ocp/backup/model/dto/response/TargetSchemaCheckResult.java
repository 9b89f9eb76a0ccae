/*
 * Reports whether a target schema check passed and lists the tables that conflict.
 */
package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.Data;

@Data
public class TargetSchemaCheckResult {

    private boolean passed;
    private List<String> conflictTables;
}
