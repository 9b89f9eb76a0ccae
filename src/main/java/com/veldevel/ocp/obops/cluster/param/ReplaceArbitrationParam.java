package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * The arbitration service to replace a cluster's with.
 */
@Data
public class ReplaceArbitrationParam {
}
