package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A running cluster to take over.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TakeOverClusterParam extends TakeOverClusterPreCheckParam {
}
