package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.Data;

/**
 * Clusters to remove the arbitration service from.
 */
@Data
public class BatchRemoveArbitrationParam {

    private List<Long> clusterIds;
}
