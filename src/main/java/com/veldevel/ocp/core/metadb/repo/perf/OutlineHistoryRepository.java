/*
 * Reads outline history by cluster and time range.
 */
package com.veldevel.ocp.core.metadb.repo.perf;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OutlineHistoryRepository extends JpaRepository<OutlineHistoryEntity, Long> {

    /**
     * Rows with createTime from start to end, both ends included, ordered by id ascending.
     */
    List<OutlineHistoryEntity> findByClusterIdAndCreateTimeBetweenOrderById(Long clusterId, OffsetDateTime start,
            OffsetDateTime end);
}
