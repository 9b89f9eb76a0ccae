package com.veldevel.ocp.service.app.model;

import com.veldevel.ocp.core.thread.model.TaskExecutorStats;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A server's thread pools: its executors and the HTTP connector's. */
@Data
@AllArgsConstructor
public class ThreadPoolStatsRes {

    private String serverId;
    /**
     * Executor beans come first, keyed by bean name; the HTTP connector's pool follows when
     * present.
     */
    private List<TaskExecutorStats> threadPools;
}
