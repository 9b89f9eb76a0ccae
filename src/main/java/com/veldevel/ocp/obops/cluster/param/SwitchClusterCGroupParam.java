package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * Whether a cluster's servers run under cgroups.
 */
@Data
public class SwitchClusterCGroupParam {
}
