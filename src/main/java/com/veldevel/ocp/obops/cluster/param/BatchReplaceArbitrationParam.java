package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * Clusters and the arbitration service to replace theirs with.
 */
@Data
public class BatchReplaceArbitrationParam {
}
