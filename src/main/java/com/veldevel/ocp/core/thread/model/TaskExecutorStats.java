package com.veldevel.ocp.core.thread.model;

import lombok.Builder;
import lombok.Data;

/**
 * A snapshot of one thread pool: its limits and its live counters.
 */
@Data
@Builder
public class TaskExecutorStats {

    private String name;

    private int corePoolSize;

    private int maxPoolSize;

    /**
     * Keep-alive time of idle threads in seconds.
     */
    private long keepAliveTime;

    /**
     * Simple class name of the rejection policy.
     */
    private String rejectedExecutionHandler;

    private int activeCount;

    private int poolSize;

    private int largestPoolSize;

    private int queueSize;

    private int queueRemainingCapacity;

    private long completedTaskCount;

    private long taskCount;

    private boolean isShutdown;
}
