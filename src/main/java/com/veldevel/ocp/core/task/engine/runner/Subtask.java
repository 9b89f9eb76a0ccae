package com.veldevel.ocp.core.task.engine.runner;

/** One step of a task. */
public interface Subtask {

    void run(TaskContext context) throws Exception;
}
