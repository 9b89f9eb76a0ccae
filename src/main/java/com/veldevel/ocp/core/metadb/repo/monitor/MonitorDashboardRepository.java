/*
 * Repository for dashboards; findByUid relies on uid being unique and so returns at most one row.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MonitorDashboardRepository extends JpaRepository<MonitorDashboardEntity, Long> {

    Optional<MonitorDashboardEntity> findByUid(String uid);
}
