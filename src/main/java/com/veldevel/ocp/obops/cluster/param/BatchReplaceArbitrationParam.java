/*
 * Replacement fields plus the clusters they apply to; equality and hash include the inherited host
 * and port.
 */
package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BatchReplaceArbitrationParam extends ReplaceArbitrationParam {

    private List<Long> clusterIds;
}
