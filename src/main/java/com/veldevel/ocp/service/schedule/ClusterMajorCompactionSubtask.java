/*
 * A task-engine subtask that reads the Long resourceId from its TaskContext and asks
 * CompactionOperateService to trigger a compaction of that cluster.
 */
package com.veldevel.ocp.service.schedule;

import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.cluster.CompactionOperateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** The work of CLUSTER_MAJOR_COMPACTION: a major compaction of the cluster resourceId. */
@Component
public class ClusterMajorCompactionSubtask implements Subtask {

    @Autowired
    private CompactionOperateService compactionOperateService;

    @Override
    public void run(TaskContext context) {
        compactionOperateService.triggerCompactionForObCluster(context.getLong("resourceId"));
        // Logged only after the trigger call returns, so a failed trigger leaves no "started" line
        // in the task log.
        context.log("major compaction of cluster {} started", context.getLong("resourceId"));
    }
}
