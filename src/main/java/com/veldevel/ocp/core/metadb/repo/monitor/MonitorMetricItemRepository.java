/*
 * Repository for metric items: single and batch lookups by the unique metric key, a filter by a
 * set of scopes and one metric type, and Specification queries.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface MonitorMetricItemRepository extends JpaRepository<MonitorMetricItemEntity, Long>,
        JpaSpecificationExecutor<MonitorMetricItemEntity> {

    Optional<MonitorMetricItemEntity> findByMetric(String metric);

    /**
     * Keys with no row are simply absent from the returned list.
     */
    List<MonitorMetricItemEntity> findByMetricIn(Collection<String> metrics);

    List<MonitorMetricItemEntity> findByScopeInAndMetricType(Collection<MetricScope> scopes, MetricType metricType);
}
