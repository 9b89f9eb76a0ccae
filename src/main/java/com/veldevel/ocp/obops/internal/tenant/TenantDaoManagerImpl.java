/*
 * Loads tenants by metadb id and keeps only those whose cluster association is set.
 */
package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** The tenants of the managed clusters, each read with its cluster. */
public class TenantDaoManagerImpl implements TenantDaoManager {

    @Autowired
    private ObTenantRepository tenantRepository;

    @Override
    public List<ObTenantEntity> listTenants(List<Long> ids) {
        // findAllById skips ids with no row, so the result can be shorter than ids. Its order need
        // not follow the input.
        return tenantRepository.findAllById(ids).stream().filter(t -> t.getObCluster() != null).toList();
    }
}
