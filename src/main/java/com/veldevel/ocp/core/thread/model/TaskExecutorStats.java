/*
 * Snapshot of one thread pool's settings and live counters, such as a TomcatExecutorStatsSupplier
 * returns.
 */
package com.veldevel.ocp.core.thread.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TaskExecutorStats {

    private String name;

    private int corePoolSize;

    private int maxPoolSize;

    private long keepAliveTime;

    private String rejectedExecutionHandler;

    private int activeCount;

    private int poolSize;

    private int largestPoolSize;

    private int queueSize;

    private int queueRemainingCapacity;

    private long completedTaskCount;

    private long taskCount;

    /**
     * Lombok makes the getter isShutdown() and the setter setShutdown(), so Jackson names this
     * property shutdown.
     */
    private boolean isShutdown;
}
