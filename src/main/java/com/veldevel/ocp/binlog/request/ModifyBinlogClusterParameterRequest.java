/*
 * Request body carrying a parameter name-to-value map that must hold at least one entry.
 */
package com.veldevel.ocp.binlog.request;

import jakarta.validation.constraints.NotEmpty;

import java.util.Map;

import lombok.Data;

@Data
public class ModifyBinlogClusterParameterRequest {

    @NotEmpty
    private Map<String, String> parameters;
}
