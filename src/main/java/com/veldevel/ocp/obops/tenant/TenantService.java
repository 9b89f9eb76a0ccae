package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obops.tenant.model.Tenant;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Tenant listings read from the stored tenant entities and paged as the caller asks.
 */
public interface TenantService {

    /** The cluster's tenants matching the filters, the sys tenant included. */
    Page<Tenant> listTenantWithSys(QueryTenantParam param, Pageable pageable);
}
