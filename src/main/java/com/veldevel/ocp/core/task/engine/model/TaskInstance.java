package com.veldevel.ocp.core.task.engine.model;

import lombok.Data;

/**
 * A task run recorded by the task engine.
 */
@Data
public class TaskInstance {

    private Long id;
}
