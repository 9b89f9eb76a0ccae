/*
 * Finds the strategy of a cluster or of a tenant, and sets its last schedule time.
 */
package com.veldevel.ocp.core.metadb.repo.backup;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface BackupStrategyRepository extends JpaRepository<BackupStrategyEntity, Long> {

    Optional<BackupStrategyEntity> findByClusterIdAndTenantId(Long clusterId, Long tenantId);

    /**
     * A bulk JPQL update in its own transaction. It bypasses the persistence context, so an entity
     * already loaded keeps its old lastScheduleTime until it is reloaded.
     */
    @Modifying
    @Transactional
    @Query("UPDATE BackupStrategyEntity s SET s.lastScheduleTime = ?2 WHERE s.id = ?1")
    void updateLastScheduleTime(Long id, OffsetDateTime lastScheduleTime);
}
