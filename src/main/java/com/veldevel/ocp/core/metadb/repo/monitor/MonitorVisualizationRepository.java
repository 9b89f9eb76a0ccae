/*
 * Plain CRUD repository for the chart rows in monitor_visualization.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MonitorVisualizationRepository extends JpaRepository<MonitorVisualizationEntity, Long> {
}
