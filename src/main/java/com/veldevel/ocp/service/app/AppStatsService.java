/*
 * Gathers runtime statistics from this process and wraps each kind in a response tagged with this
 * server's id. The local methods read live objects: the SDK connector's pools, every
 * ThreadPoolTaskExecutor bean plus the Tomcat executor when present, the provider's three
 * connection pools, and the job provider's declared jobs and stats. Each all method sends its
 * local method through all. The scheduled-job form then regroups the per-server stats by job.
 */
package com.veldevel.ocp.service.app;

import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.thread.model.TaskExecutorStats;
import com.veldevel.ocp.core.thread.supplier.TomcatExecutorStatsSupplier;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.server.common.config.datasource.ConnectionPoolStatsProviderImpl;
import com.veldevel.ocp.service.app.model.ConnectionPoolStatsRes;
import com.veldevel.ocp.service.app.model.ObSdkStatsRes;
import com.veldevel.ocp.service.app.model.ScheduledJobStatsRes;
import com.veldevel.ocp.service.app.model.ScheduledJobStatsResAll;
import com.veldevel.ocp.service.app.model.ThreadPoolStatsRes;
import com.veldevel.ocp.service.app.provider.ConnectionPoolStatsProvider;
import com.veldevel.ocp.service.app.provider.ScheduledJobStatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * This process's database-client, thread-pool, connection-pool and scheduled-job statistics; the all forms answer
 * once per active server of the platform, whose group holds this server alone.
 */
@Service
@RequiredArgsConstructor
public class AppStatsService {

    private final LocalServer localServer;
    private final DistributedServerManager distributedServerManager;
    private final ConnectionPoolStatsProvider connectionPoolStatsProvider;
    private final ScheduledJobStatsProvider scheduledJobStatsProvider;
    private final TomcatExecutorStatsSupplier tomcatExecutorStatsSupplier;
    private final ApplicationContext applicationContext;

    public ObSdkStatsRes getObSdkStatsLocal() {
        // Each pool held by the connector registry becomes one ConnectionPoolStats; an empty
        // registry gives an empty list.
        return new ObSdkStatsRes(localServer.getId(), ObConnectors.getPools().stream()
                .map(ConnectionPoolStatsProviderImpl::buildStats).toList());
    }

    public List<ObSdkStatsRes> getObSdkStatsAll() {
        return all(this::getObSdkStatsLocal);
    }

    public ThreadPoolStatsRes getThreadPoolStatsLocal() {
        List<TaskExecutorStats> pools = new ArrayList<>();
        // Map keys are bean names, so each executor is reported under its bean name. Spring's
        // getThreadPoolExecutor throws if an executor is not yet initialized.
        applicationContext.getBeansOfType(ThreadPoolTaskExecutor.class).forEach((name, executor) -> pools.add(stats(
                name, executor.getThreadPoolExecutor())));
        // The Tomcat pool is appended last and only when the supplier yields one, so the list may
        // hold the Spring executors alone.
        tomcatExecutorStatsSupplier.get().ifPresent(pools::add);
        return new ThreadPoolStatsRes(localServer.getId(), pools);
    }

    public List<ThreadPoolStatsRes> getThreadPoolStatsAll() {
        return all(this::getThreadPoolStatsLocal);
    }

    public ConnectionPoolStatsRes getConnectionPoolStatsLocal() {
        // All three pools are read one after another from the provider, so the three snapshots are
        // not taken at one instant.
        return new ConnectionPoolStatsRes(localServer.getId(), connectionPoolStatsProvider.getMetadbStats(),
                connectionPoolStatsProvider.getMonitordbStats(), connectionPoolStatsProvider.getConfigServerStats());
    }

    public List<ConnectionPoolStatsRes> getConnectionPoolStatsAll() {
        return all(this::getConnectionPoolStatsLocal);
    }

    public ScheduledJobStatsRes getScheduledJobStatsResLocal() {
        return new ScheduledJobStatsRes(localServer.getId(), scheduledJobStatsProvider.getAllJobInfo(),
                scheduledJobStatsProvider.getAllJobStats());
    }

    /** Per job, its statistics on each server. */
    public List<ScheduledJobStatsResAll> getScheduledJobStatsResAll() {
        List<ScheduledJobStatsRes> servers = all(this::getScheduledJobStatsResLocal);
        // Jobs come from this server's declared list, and each job gathers, from every server
        // entry, the stats whose jobId equals its own. Stats for a job not declared here are
        // dropped. With two active servers, a job with one stats entry here shows it twice.
        return scheduledJobStatsProvider.getAllJobInfo().stream().map(job -> new ScheduledJobStatsResAll(job,
                servers.stream().flatMap(s -> s.getStats().stream()).filter(s -> s.getJobId().equals(job.getJobId()))
                        .toList())).toList();
    }

    /** One answer per active server. */
    public <T> List<T> all(Supplier<T> local) {
        // The server objects are not passed to the supplier; each active server only triggers
        // another local.get(). Three active servers give three results computed here, and no
        // active servers gives an empty list.
        return distributedServerManager.getActiveServers().stream().map(server -> local.get()).toList();
    }

    /**
     * Snapshot of a JDK pool's settings and counters. keepAliveTime is in whole seconds, and the
     * rejection handler is given by its simple class name. The queue fields give the current depth
     * and the remaining room. Each value is read separately, so under load they need not agree
     * with each other.
     */
    private static TaskExecutorStats stats(String name, ThreadPoolExecutor executor) {
        return TaskExecutorStats.builder().name(name).corePoolSize(executor.getCorePoolSize())
                .maxPoolSize(executor.getMaximumPoolSize()).keepAliveTime(executor.getKeepAliveTime(TimeUnit.SECONDS))
                .rejectedExecutionHandler(executor.getRejectedExecutionHandler().getClass().getSimpleName())
                .activeCount(executor.getActiveCount()).poolSize(executor.getPoolSize())
                .largestPoolSize(executor.getLargestPoolSize()).queueSize(executor.getQueue().size())
                .queueRemainingCapacity(executor.getQueue().remainingCapacity())
                .completedTaskCount(executor.getCompletedTaskCount()).taskCount(executor.getTaskCount())
                .isShutdown(executor.isShutdown()).build();
    }
}
