/*
 * The add-arbitration fields plus the clusters to apply them to; equality includes the inherited
 * fields.
 */
package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BatchAddArbitrationParam extends AddArbitrationParam {

    private List<Long> clusterIds;
}
