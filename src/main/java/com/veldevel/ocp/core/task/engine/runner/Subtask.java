package com.veldevel.ocp.core.task.engine.runner;

/**
 * One step of a task. Implementations are Spring beans; the engine records their class and looks the bean up
 * again for each run, so a retry after a restart runs the same step. A step that throws fails its task.
 */
public interface Subtask {

    void run(TaskContext context) throws Exception;
}
