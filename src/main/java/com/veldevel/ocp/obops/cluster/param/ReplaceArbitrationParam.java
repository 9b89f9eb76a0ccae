package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The arbitration service to replace a cluster's with: its host and port, as when adding one.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ReplaceArbitrationParam extends AddArbitrationParam {
}
