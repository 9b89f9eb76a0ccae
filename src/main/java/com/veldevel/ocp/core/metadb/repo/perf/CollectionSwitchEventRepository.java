/*
 * Reads the collection switch events of a cluster.
 */
package com.veldevel.ocp.core.metadb.repo.perf;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface CollectionSwitchEventRepository extends JpaRepository<CollectionSwitchEventEntity, Long> {

    /**
     * The newest row by id, not by timestamp; empty when the cluster has none.
     */
    Optional<CollectionSwitchEventEntity> findFirstByClusterIdOrderByIdDesc(Long clusterId);

    /**
     * Between includes both ends, and the Pageable's own sort orders the page.
     */
    Page<CollectionSwitchEventEntity> findByClusterIdAndTimestampBetween(Long clusterId, OffsetDateTime start,
            OffsetDateTime end, Pageable pageable);

    /**
     * Events strictly before end, oldest first, so a caller can apply them in order to get the
     * setting in force at end.
     */
    List<CollectionSwitchEventEntity> findByClusterIdAndTimestampLessThanOrderByTimestamp(Long clusterId,
            OffsetDateTime end);
}
