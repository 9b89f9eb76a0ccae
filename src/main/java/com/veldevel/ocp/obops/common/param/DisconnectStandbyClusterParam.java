package com.veldevel.ocp.obops.common.param;

import lombok.Data;

/**
 * How to disconnect a standby cluster from its primary.
 */
@Data
public class DisconnectStandbyClusterParam {
}
