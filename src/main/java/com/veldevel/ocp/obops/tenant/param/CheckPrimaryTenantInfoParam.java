package com.veldevel.ocp.obops.tenant.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A primary tenant and the platform managing it (null: this one). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckPrimaryTenantInfoParam {

    /**
     * Tenant record id on the platform that primaryOcpClusterId names.
     */
    private Long primaryTenantId;

    private Long primaryOcpClusterId;
}
