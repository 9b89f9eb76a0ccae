package com.veldevel.ocp.core.thread.model;

import lombok.Builder;
import lombok.Data;

/**
 * Settings of a thread pool made by ThreadPoolManager.
 */
@Data
@Builder
public class TaskExecutorConfig {

    /**
     * Queue length of a pool whose config gives none.
     */
    public static final int DEFAULT_QUEUE_CAPACITY = 1000;

    /**
     * Names the pool's threads (name-1, name-2, ...).
     */
    private String name;

    private int corePoolSize;

    private int maxPoolSize;

    @Builder.Default
    private int queueCapacity = DEFAULT_QUEUE_CAPACITY;

    /**
     * Seconds an idle thread above the core size lives.
     */
    @Builder.Default
    private int keepAliveSeconds = 60;

    /**
     * Seconds the pool waits at shutdown for running tasks; 0 means it does not wait.
     */
    private int awaitTerminationSeconds;
}
