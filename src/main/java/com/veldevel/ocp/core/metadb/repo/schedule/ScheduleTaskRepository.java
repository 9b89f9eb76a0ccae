/*
 * Finds schedules that are due.
 */
package com.veldevel.ocp.core.metadb.repo.schedule;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ScheduleTaskRepository extends JpaRepository<ScheduleTaskEntity, Long> {

    /**
     * Schedules in the given status whose next trigger is at or before time, in no set order.
     */
    List<ScheduleTaskEntity> findByStatusAndNextTriggerTimeLessThanEqual(String status, OffsetDateTime time);
}
