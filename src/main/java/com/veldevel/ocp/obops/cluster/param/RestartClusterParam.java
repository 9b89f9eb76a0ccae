package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * How to restart a cluster.
 */
@Data
public class RestartClusterParam {
}
