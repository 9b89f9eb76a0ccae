package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * The abnormal state of a cluster to have explained.
 */
@Data
public class ObClusterStatusAnalyzeParam {
}
