/*
 * One step of work, given the TaskContext it reads and writes.
 */
package com.veldevel.ocp.core.task.engine.runner;

public interface Subtask {

    /**
     * May throw any exception; this interface does not catch it.
     */
    void run(TaskContext context) throws Exception;
}
