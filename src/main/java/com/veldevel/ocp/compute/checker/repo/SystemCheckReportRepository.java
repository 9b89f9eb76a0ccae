/*
 * Stored check and repair reports; the only query finds a host's newest report of a type.
 */
package com.veldevel.ocp.compute.checker.repo;

import com.veldevel.ocp.compute.checker.entity.SystemCheckReportEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SystemCheckReportRepository extends JpaRepository<SystemCheckReportEntity, Long> {

    Optional<SystemCheckReportEntity> findFirstByHostIdAndReportTypeOrderByIdDesc(Long hostId, String reportType);
}
