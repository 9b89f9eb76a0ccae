/*
 * The standby cluster to disconnect; it is required.
 */
package com.veldevel.ocp.obops.common.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class DisconnectStandbyClusterParam {

    @NotNull
    private Long standbyClusterId;
}
