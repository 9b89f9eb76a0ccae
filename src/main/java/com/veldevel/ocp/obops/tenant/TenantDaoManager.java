package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import java.util.List;

/** Reads the managed tenants from the metadb. */
public interface TenantDaoManager {

    List<ObTenantEntity> listTenants(List<Long> ids);
}
