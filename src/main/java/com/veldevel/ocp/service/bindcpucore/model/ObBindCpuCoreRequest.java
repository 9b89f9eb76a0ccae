/*
 * Binding request for OB servers. configId picks the binding to modify; null serverIds means every
 * server on create and unchanged servers on modify.
 */
package com.veldevel.ocp.service.bindcpucore.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.util.List;

import lombok.Data;

@Data
public class ObBindCpuCoreRequest {

    private Long configId;

    @NotBlank
    @Pattern(regexp = "\\d+(-\\d+)?(,\\d+(-\\d+)?)*")
    private String cpuCores;

    private List<Long> serverIds;
}
