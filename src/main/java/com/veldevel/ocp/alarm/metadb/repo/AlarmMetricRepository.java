/*
 * CRUD repository for metric rows, with an existence check and a lookup by the unique metric key.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AlarmMetricRepository extends JpaRepository<AlarmMetricEntity, Long> {

    boolean existsByMetric(String metric);

    Optional<AlarmMetricEntity> findByMetric(String metric);
}
