/*
 * Request body whose cluster id and replica count must both be present, and the count at least 1.
 */
package com.veldevel.ocp.binlog.request;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ActivateTenantBinlogServiceRequest {

    @NotNull
    private Long binlogClusterId;

    @NotNull
    @Min(1)
    private Integer replicaNum;
}
