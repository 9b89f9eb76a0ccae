/*
 * Supplies three Spring components that the engine tests chain into tasks. Each run appends the
 * subtask's name to a comma-separated "trail" in the shared TaskContext and logs it. Gate throws
 * instead while its static open flag is false, which lets a test force a failure and then a
 * successful retry.
 */
package com.veldevel.ocp.server.task;

import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import org.springframework.stereotype.Component;

/** Subtasks that the engine tests run. */
public final class TestSubtasks {

    private TestSubtasks() {}

    /**
     * The first call stores the bare name and later calls append to it; for example, first and
     * then gate give "first,gate".
     */
    static void mark(TaskContext context, String name) {
        String trail = context.get("trail");
        context.put("trail", trail == null ? name : trail + "," + name);
        context.log("{} marked", name);
    }

    @Component
    public static class First implements Subtask {
        @Override
        public void run(TaskContext context) {
            mark(context, "first");
        }
    }

    @Component
    public static class Gate implements Subtask {

        /**
         * volatile so that a value set by the test thread is seen by whichever thread runs the
         * subtask.
         */
        public static volatile boolean open;

        @Override
        public void run(TaskContext context) {
            if (!open) {
                throw new IllegalStateException("gate closed after " + context.get("trail"));
            }
            mark(context, "gate");
        }
    }

    @Component
    public static class Last implements Subtask {
        @Override
        public void run(TaskContext context) {
            mark(context, "last");
        }
    }
}
