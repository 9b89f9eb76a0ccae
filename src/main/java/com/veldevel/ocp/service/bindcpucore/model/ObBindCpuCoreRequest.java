package com.veldevel.ocp.service.bindcpucore.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.util.List;

import lombok.Data;

/**
 * The CPU cores ("0-3,6") to bind servers of a cluster to: a new binding of serverIds (all servers when none
 * are named), or a change of binding configId (its cores, and its servers when serverIds is given).
 */
@Data
public class ObBindCpuCoreRequest {

    private Long configId;

    @NotBlank
    @Pattern(regexp = "\\d+(-\\d+)?(,\\d+(-\\d+)?)*")
    private String cpuCores;

    private List<Long> serverIds;
}
