package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Once every server runs the new version, has the cluster upgrade its own data (the UPGRADE_ALL job), after which
 * it reports the new version.
 */
@Component
@RequiredArgsConstructor
public class RunUpgradeJobSubtask implements Subtask {

    private final SystemRootObOperatorFactory operatorFactory;

    @Override
    public void run(TaskContext context) {
        operatorFactory.createObOperator(context.getLong("clusterId")).upgrade().runUpgradeJob("UPGRADE_ALL");
        context.log("upgrade job UPGRADE_ALL done");
    }
}
