/*
 * Spring Data JPA repository of workload reports; findByClusterId returns one page of a cluster's
 * reports, sized and sorted by the Pageable.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.perf.awr.entity.WorkloadReportEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface WorkloadReportRepository extends JpaRepository<WorkloadReportEntity, Long> {

    Page<WorkloadReportEntity> findByClusterId(Long clusterId, Pageable pageable);
}
