package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * Clusters to remove the arbitration service from.
 */
@Data
public class BatchRemoveArbitrationParam {
}
