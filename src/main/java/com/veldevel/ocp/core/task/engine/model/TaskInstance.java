/*
 * Mutable Lombok record of a task: its status, creator, error and create, start and end times, and
 * its subtasks as SubtaskInstance records.
 */
package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.engine.constants.TaskStatus;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class TaskInstance {

    private Long id;

    private String name;

    private TaskStatus status;

    private String creatorName;

    private String errorMessage;

    private OffsetDateTime createTime;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private List<SubtaskInstance> subtasks;
}
