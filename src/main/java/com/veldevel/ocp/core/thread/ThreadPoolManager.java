/*
 * Builds named thread pools from parameters: Spring task executors from a TaskExecutorConfig,
 * Spring schedulers, and fork-join pools. Each method returns a new pool and keeps no reference to
 * it, so the caller owns its start and shutdown. Spring's executor and scheduler are returned
 * uninitialized and must be initialized, or registered as beans, before use.
 */
package com.veldevel.ocp.core.thread;

import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class ThreadPoolManager {

    /**
     * Threads beyond the core size start only once the queue is full. With core 2, max 4 and queue
     * 1000, a third thread starts only when 1000 tasks are waiting.
     */
    public ThreadPoolTaskExecutor newTaskExecutor(TaskExecutorConfig config) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(config.getName() + "-");
        executor.setCorePoolSize(config.getCorePoolSize());
        executor.setMaxPoolSize(config.getMaxPoolSize());
        executor.setQueueCapacity(config.getQueueCapacity());
        executor.setKeepAliveSeconds(config.getKeepAliveSeconds());
        // At 0 or below, both shutdown settings keep Spring's defaults.
        if (config.getAwaitTerminationSeconds() > 0) {
            executor.setWaitForTasksToCompleteOnShutdown(true);
            executor.setAwaitTerminationSeconds(config.getAwaitTerminationSeconds());
        }
        return executor;
    }

    /** A fork-join pool as wide as the machine's processors, its threads named name-N. */
    public ForkJoinPool newForkJoinPool(String name) {
        return newForkJoinPool(name, Runtime.getRuntime().availableProcessors());
    }

    public ForkJoinPool newForkJoinPool(String name, int parallelism) {
        // The counter belongs to this pool, so threads are numbered name-1, name-2 and so on
        // within each pool.
        AtomicInteger counter = new AtomicInteger();
        // No uncaught-exception handler is set. asyncMode false keeps the default LIFO order for
        // tasks a worker forks.
        return new ForkJoinPool(parallelism, pool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            thread.setName(name + "-" + counter.incrementAndGet());
            return thread;
        }, null, false);
    }

    /**
     * Threads are named from the prefix, as name-1, name-2 and so on, by Spring's scheduler.
     */
    public ThreadPoolTaskScheduler newTaskScheduler(String name, int poolSize) {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix(name + "-");
        scheduler.setPoolSize(poolSize);
        return scheduler;
    }
}
