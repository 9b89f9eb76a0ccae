package com.veldevel.ocp.obops.common.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * Which standby to disconnect from the primary cluster of the request's path: a primary may have several.
 */
@Data
public class DisconnectStandbyClusterParam {

    @NotNull
    private Long standbyClusterId;
}
