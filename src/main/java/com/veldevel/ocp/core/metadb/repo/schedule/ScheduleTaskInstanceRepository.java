/*
 * Stores schedule runs with the inherited JPA operations only.
 */
package com.veldevel.ocp.core.metadb.repo.schedule;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ScheduleTaskInstanceRepository extends JpaRepository<ScheduleTaskInstanceEntity, Long> {
}
