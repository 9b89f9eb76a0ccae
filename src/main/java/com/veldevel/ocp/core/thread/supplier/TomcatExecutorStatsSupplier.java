package com.veldevel.ocp.core.thread.supplier;

import com.veldevel.ocp.core.thread.model.TaskExecutorStats;

import java.util.Optional;

/** Supplies the stats of the embedded Tomcat's request thread pool, empty while it is unknown. */
public interface TomcatExecutorStatsSupplier {

    /**
     * Empty rather than null when the pool's stats cannot be given.
     */
    Optional<TaskExecutorStats> get();
}
