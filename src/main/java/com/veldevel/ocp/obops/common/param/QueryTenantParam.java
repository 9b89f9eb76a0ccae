/*
 * Tenant filters: cluster, name, modes, locked and readonly flags, and statuses; builder fields
 * left unset stay null.
 */
package com.veldevel.ocp.obops.common.param;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryTenantParam {

    private Long clusterId;

    private String name;

    private List<TenantMode> modeList;

    private Boolean locked;

    private Boolean readonly;

    private List<TenantStatus> statusList;
}
