/*
 * Same fields and checks as TakeOverClusterPreCheckParam, used for the take-over itself.
 */
package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class TakeOverClusterParam extends TakeOverClusterPreCheckParam {
}
