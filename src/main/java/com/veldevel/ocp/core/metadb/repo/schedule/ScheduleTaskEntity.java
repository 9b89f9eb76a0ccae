/*
 * Maps a schedule definition and the time it is next due.
 */
package com.veldevel.ocp.core.metadb.repo.schedule;

import com.veldevel.ocp.core.task.engine.constants.ExpireStrategy;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A schedule: its template run on a resource by its rule, while ENABLED, from its start to its end time. */
@Data
@Entity
@Table(name = "schedule_task")
public class ScheduleTaskEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String templateName;
    private Long resourceId;
    @Enumerated(EnumType.STRING)
    private ScheduleType scheduleType;
    /**
     * Read according to scheduleType; its format is set by the code that parses it.
     */
    private String scheduleRule;
    private OffsetDateTime scheduleStartTime;
    private OffsetDateTime scheduleEndTime;
    /**
     * Saved as the constant's name text.
     */
    @Enumerated(EnumType.STRING)
    private ExpireStrategy expireStrategy;
    /**
     * Plain text; ScheduleTaskRepository matches it exactly when picking due schedules.
     */
    private String status;
    /**
     * A schedule is due when this is at or before the time passed to
     * findByStatusAndNextTriggerTimeLessThanEqual, so it must be moved forward after a run or the
     * schedule stays due.
     */
    private OffsetDateTime nextTriggerTime;
    private OffsetDateTime createTime;
}
