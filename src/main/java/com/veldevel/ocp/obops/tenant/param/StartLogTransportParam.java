package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** A standby tenant and the platform managing it (null: this one). */
@Data
public class StartLogTransportParam {

    /**
     * Record id of the standby on the platform that ocpClusterId names.
     */
    @NotNull
    private Long tenantId;

    private Long ocpClusterId;
}
