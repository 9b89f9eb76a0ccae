package com.veldevel.ocp.service.bindcpucore.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

/** The CPU cores ("0-3,6") to bind the proxy servers of a cluster to. */
@Data
public class BindCpuCoreRequest {

    /**
     * Takes "0-3,6" but not "0-3, 6" or an empty list.
     */
    @NotBlank
    @Pattern(regexp = "\\d+(-\\d+)?(,\\d+(-\\d+)?)*")
    private String cpuCores;
}
