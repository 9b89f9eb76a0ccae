/*
 * Clusters to remove arbitration from in one batch.
 */
package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.Data;

@Data
public class BatchRemoveArbitrationParam {

    private List<Long> clusterIds;
}
