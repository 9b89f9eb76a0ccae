package com.veldevel.ocp.alarm.metadb.repo;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AlarmMetricRepository extends JpaRepository<AlarmMetricEntity, Long> {

    boolean existsByMetric(String metric);
}
