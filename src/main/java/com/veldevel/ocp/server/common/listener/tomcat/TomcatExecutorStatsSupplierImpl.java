/*
 * Reports the Tomcat HTTP request pool under the name tomcat-http. It reads the executor
 * registered in TomcatExecutorHolder and copies its sizing, counters and queue figures into a
 * TaskExecutorStats.
 */
package com.veldevel.ocp.server.common.listener.tomcat;

import com.veldevel.ocp.core.thread.model.TaskExecutorStats;
import com.veldevel.ocp.core.thread.supplier.TomcatExecutorStatsSupplier;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.tomcat.util.threads.ThreadPoolExecutor;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class TomcatExecutorStatsSupplierImpl implements TomcatExecutorStatsSupplier {

    private final TomcatExecutorHolder tomcatExecutorHolder;

    @Override
    public Optional<TaskExecutorStats> get() {
        ThreadPoolExecutor executor = tomcatExecutorHolder.getExecutor();
        // Before the web server has been initialized, or when the connector's executor is not a
        // Tomcat ThreadPoolExecutor, no stats are returned and a warning is logged on every call.
        if (executor == null) {
            log.warn("Tomcat HTTP connector executor is not available for thread pool stats");
            return Optional.empty();
        }

        TaskExecutorStats stats = buildStatsFromExecutor(executor);
        return Optional.of(stats);
    }

    /**
     * Figures are read one by one from a live pool, so values such as activeCount, queueSize and
     * completedTaskCount do not form one atomic snapshot. keepAliveTime is given in seconds, and
     * the rejection handler is reported by its simple class name.
     */
    private TaskExecutorStats buildStatsFromExecutor(ThreadPoolExecutor executor) {
        return TaskExecutorStats.builder()
            .name("tomcat-http")
            .corePoolSize(executor.getCorePoolSize())
            .maxPoolSize(executor.getMaximumPoolSize())
            .keepAliveTime(executor.getKeepAliveTime(TimeUnit.SECONDS))
            .rejectedExecutionHandler(executor.getRejectedExecutionHandler().getClass().getSimpleName())
            .activeCount(executor.getActiveCount())
            .poolSize(executor.getPoolSize())
            .largestPoolSize(executor.getLargestPoolSize())
            .queueSize(executor.getQueue().size())
            .queueRemainingCapacity(executor.getQueue().remainingCapacity())
            .completedTaskCount(executor.getCompletedTaskCount())
            .taskCount(executor.getTaskCount())
            .isShutdown(executor.isShutdown())
            .build();
    }
}
