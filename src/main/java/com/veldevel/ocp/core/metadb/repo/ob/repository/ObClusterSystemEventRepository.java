/*
 * Repository for cluster system events: the newest event of a cluster, and the events of given
 * modules within a time window in time order.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSystemEventEntity;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObClusterSystemEventRepository extends JpaRepository<ObClusterSystemEventEntity, Long> {

    Optional<ObClusterSystemEventEntity> findFirstByObClusterIdOrderByTimestampDesc(Long obClusterId);

    /**
     * Between includes both the start and the end time.
     */
    List<ObClusterSystemEventEntity> findByObClusterIdAndModuleInAndTimestampBetweenOrderByTimestamp(
            Long obClusterId, Collection<String> modules, LocalDateTime start, LocalDateTime end);
}
