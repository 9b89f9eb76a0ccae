/*
 * Request body with a replica count that must be present and at least 1.
 */
package com.veldevel.ocp.binlog.request;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ModifyTenantBinlogServiceRequest {

    @NotNull
    @Min(1)
    private Integer replicaNum;
}
