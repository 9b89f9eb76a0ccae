/*
 * Reads samples of several series, newest first, either after a time or within a range, and checks
 * whether any series name starts with a prefix.
 */
package com.veldevel.ocp.core.monitordb.repo.monitor;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MetricSampleRepository extends JpaRepository<MetricSampleEntity, Long> {

    List<MetricSampleEntity> findBySeriesInAndCollectTimeAfterOrderByCollectTimeDesc(Collection<String> series,
            OffsetDateTime after);

    /**
     * Between is inclusive at both ends in JPQL.
     */
    List<MetricSampleEntity> findBySeriesInAndCollectTimeBetweenOrderByCollectTimeDesc(Collection<String> series,
            OffsetDateTime start, OffsetDateTime end);

    boolean existsBySeriesStartingWith(String prefix);
}
