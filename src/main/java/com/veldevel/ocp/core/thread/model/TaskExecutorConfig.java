/*
 * Settings for ThreadPoolManager.newTaskExecutor. The queue capacity defaults to 1000 and the
 * keep-alive to 60 seconds.
 */
package com.veldevel.ocp.core.thread.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TaskExecutorConfig {

    public static final int DEFAULT_QUEUE_CAPACITY = 1000;

    private String name;

    private int corePoolSize;

    private int maxPoolSize;

    @Builder.Default
    private int queueCapacity = DEFAULT_QUEUE_CAPACITY;

    @Builder.Default
    private int keepAliveSeconds = 60;

    /**
     * Defaults to 0, which leaves shutdown waiting off in ThreadPoolManager.
     */
    private int awaitTerminationSeconds;
}
