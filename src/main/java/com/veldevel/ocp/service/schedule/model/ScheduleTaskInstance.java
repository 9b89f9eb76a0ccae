package com.veldevel.ocp.service.schedule.model;

import com.veldevel.ocp.core.task.engine.constants.TaskStatus;

import java.time.OffsetDateTime;

import lombok.Data;

/** A run of a schedule, with its task's status now. */
@Data
public class ScheduleTaskInstance {

    private Long id;
    /**
     * Id of the ScheduleTask this run belongs to.
     */
    private Long scheduleTaskId;
    private String name;
    private String templateName;
    /**
     * Task engine id of the task this run started; status is read from that task.
     */
    private Long taskId;
    private TaskStatus status;
    private String triggerType;
    private OffsetDateTime triggerTime;
}
