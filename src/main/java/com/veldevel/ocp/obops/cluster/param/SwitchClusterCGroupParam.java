package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * Whether a cluster's servers run under cgroups.
 */
@Data
public class SwitchClusterCGroupParam {

    @NotNull
    private Boolean enableCgroup;
}
