package com.veldevel.ocp.core.metadb.repo.backup;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BackupStrategyRepository extends JpaRepository<BackupStrategyEntity, Long> {

    /** The strategy of the tenant, or of the cluster itself when tenantId is null. */
    Optional<BackupStrategyEntity> findByClusterIdAndTenantId(Long clusterId, Long tenantId);
}
