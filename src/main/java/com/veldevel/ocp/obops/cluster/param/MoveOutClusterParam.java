package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * How to stop managing a cluster.
 */
@Data
public class MoveOutClusterParam {
}
