/*
 * Request body with two required limits, rps and bps, each zero or above; negative values fail
 * validation.
 */
package com.veldevel.ocp.binlog.request;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class BinlogInstanceThrottleRequest {

    @NotNull
    @Min(0)
    private Long rps;

    @NotNull
    @Min(0)
    private Long bps;
}
