package com.veldevel.ocp.core.metadb.repo.schedule;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A run of a schedule: the task it started, on its trigger time (SCHEDULED) or by hand (MANUAL). */
@Data
@Entity
@Table(name = "schedule_task_instance")
public class ScheduleTaskInstanceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long scheduleTaskId;
    private String name;
    private String templateName;
    private Long taskId;
    /**
     * A free string. The mapping does not limit it to SCHEDULED and MANUAL.
     */
    private String triggerType;
    private OffsetDateTime triggerTime;
}
