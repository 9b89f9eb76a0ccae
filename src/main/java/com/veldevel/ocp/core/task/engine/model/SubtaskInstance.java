package com.veldevel.ocp.core.task.engine.model;

import lombok.Data;

/**
 * One step of a task run; taskId names the task it belongs to.
 */
@Data
public class SubtaskInstance {

    private Long taskId;
}
