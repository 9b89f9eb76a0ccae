package com.veldevel.ocp.core.task.engine.constants;

/** State of a task and of each of its subtasks: PENDING until it starts, then RUNNING, then SUCCESSFUL or FAILED. */
public enum TaskStatus {
    PENDING,
    RUNNING,
    SUCCESSFUL,
    FAILED;

    /**
     * FAILED counts as finished even though a retry returns the task to PENDING.
     */
    public boolean isFinished() {
        return this == SUCCESSFUL || this == FAILED;
    }
}
