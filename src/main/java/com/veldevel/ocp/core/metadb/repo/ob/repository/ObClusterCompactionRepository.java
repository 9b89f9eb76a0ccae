/*
 * Repository for compaction rounds: one round by cluster and frozen SCN, the latest round of a
 * cluster, and the latest rounds in a given status.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ObClusterCompactionRepository extends JpaRepository<ObClusterCompactionEntity, Long> {

    Optional<ObClusterCompactionEntity> findByObClusterIdAndFrozenScn(Long obClusterId, Long frozenScn);

    Optional<ObClusterCompactionEntity> findFirstByObClusterIdOrderByFrozenScnDesc(Long obClusterId);

    /**
     * Newest first by frozen SCN, capped by limit; Limit.of(5) returns at most five rounds.
     */
    List<ObClusterCompactionEntity> findByObClusterIdAndStatusOrderByFrozenScnDesc(Long obClusterId, String status,
            Limit limit);
}
