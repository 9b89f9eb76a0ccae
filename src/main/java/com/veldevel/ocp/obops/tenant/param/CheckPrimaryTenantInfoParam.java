package com.veldevel.ocp.obops.tenant.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The primary tenant to check before creating a standby, and the platform managing it (null: this one). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckPrimaryTenantInfoParam {

    private Long primaryTenantId;

    private Long primaryOcpClusterId;
}
