/*
 * Mutable Lombok record of one subtask of a task, linked to its task by taskId and placed by seq,
 * with its status, runTimes, log, error and start and end times.
 */
package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.engine.constants.TaskStatus;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class SubtaskInstance {

    private Long id;

    private Long taskId;

    private Integer seq;

    private String name;

    private TaskStatus status;

    private Integer runTimes;

    private String log;

    private String errorMessage;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;
}
