/*
 * Repository for tenants with listing and counting by cluster, Specification queries, and two
 * lookups that raise NotFoundException instead of returning an empty result.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObTenantRepository extends JpaRepository<ObTenantEntity, Long>,
        JpaSpecificationExecutor<ObTenantEntity> {

    List<ObTenantEntity> findByObClusterId(Long obClusterId);

    long countByObClusterId(Long obClusterId);

    /**
     * Throws NotFoundException with COMMON_NOT_FOUND and the text "tenant <id>" when no row has
     * the id.
     */
    default ObTenantEntity nullSafeGet(Long id) {
        return findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "tenant " + id));
    }

    /**
     * Loads the tenant first, so a missing id fails as in the one-argument form. It then hands the
     * ownership test to ExceptionUtils.notFound; for example, tenant 7 stored under cluster 2 but
     * requested under cluster 3 fails that test.
     */
    default ObTenantEntity nullSafeGet(Long clusterId, Long id) {
        ObTenantEntity tenant = nullSafeGet(id);
        ExceptionUtils.notFound(tenant.getObClusterId().equals(clusterId), ErrorCodes.COMMON_NOT_FOUND,
                "tenant " + id + " of cluster " + clusterId);
        return tenant;
    }
}
