/*
 * Looks up metadb tenant records by a list of ids.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import java.util.List;

public interface TenantDaoManager {

    List<ObTenantEntity> listTenants(List<Long> ids);
}
