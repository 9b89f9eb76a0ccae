/*
 * Request body whose version text must be present and not blank.
 */
package com.veldevel.ocp.binlog.request;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class CheckBinlogCompatibilityRequest {

    @NotBlank
    private String obVersion;
}
