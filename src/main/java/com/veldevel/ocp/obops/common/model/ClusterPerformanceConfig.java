package com.veldevel.ocp.obops.common.model;

import lombok.Data;

/**
 * The resources a cluster's servers are set to use.
 */
@Data
public class ClusterPerformanceConfig {
}
