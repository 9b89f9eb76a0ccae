package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** The standby tenant whose log transport to start, and the platform managing it (null: this one). */
@Data
public class StartLogTransportParam {

    @NotNull
    private Long tenantId;

    private Long ocpClusterId;
}
