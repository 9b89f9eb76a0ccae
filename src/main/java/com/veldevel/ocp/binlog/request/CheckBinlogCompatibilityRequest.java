package com.veldevel.ocp.binlog.request;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * The cluster version to check the binlog services against.
 */
@Data
public class CheckBinlogCompatibilityRequest {

    @NotBlank
    private String obVersion;
}
