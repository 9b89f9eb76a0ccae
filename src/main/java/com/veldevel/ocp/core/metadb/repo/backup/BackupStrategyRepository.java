package com.veldevel.ocp.core.metadb.repo.backup;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface BackupStrategyRepository extends JpaRepository<BackupStrategyEntity, Long> {

    /** The strategy of the tenant, or of the cluster itself when tenantId is null. */
    Optional<BackupStrategyEntity> findByClusterIdAndTenantId(Long clusterId, Long tenantId);

    /** Sets only the last schedule time, so that a schedule run keeps changes made meanwhile. */
    @Modifying
    @Transactional
    @Query("UPDATE BackupStrategyEntity s SET s.lastScheduleTime = ?2 WHERE s.id = ?1")
    void updateLastScheduleTime(Long id, OffsetDateTime lastScheduleTime);
}
