package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * Clusters and the arbitration service to add to each.
 */
@Data
public class BatchAddArbitrationParam {
}
