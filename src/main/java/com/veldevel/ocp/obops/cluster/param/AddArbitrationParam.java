package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * The arbitration service to add to a cluster.
 */
@Data
public class AddArbitrationParam {
}
