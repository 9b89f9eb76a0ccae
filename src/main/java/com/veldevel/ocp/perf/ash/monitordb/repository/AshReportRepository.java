/*
 * Spring Data JPA repository for stored ASH reports, with paged lookups by cluster or by cluster
 * and tenant.
 */
package com.veldevel.ocp.perf.ash.monitordb.repository;

import com.veldevel.ocp.perf.ash.entity.monitordb.AshReportEntity;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface AshReportRepository extends JpaRepository<AshReportEntity, Long> {

    Page<AshReportEntity> findByClusterId(Long clusterId, Pageable pageable);

    Page<AshReportEntity> findByClusterIdAndTenantId(Long clusterId, Long tenantId, Pageable pageable);

    /**
     * The report with the highest id, or an empty Optional when none is stored.
     */
    Optional<AshReportEntity> findFirstByOrderByIdDesc();
}
