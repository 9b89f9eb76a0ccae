package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * What the cluster jobs share: they work on each cluster that should answer (RUNNING, or UNAVAILABLE to see it
 * back), skipping those a task is changing; a failure on one cluster does not stop the others, and the run then
 * fails naming them, so that the scheduled-job record shows it.
 */
@Slf4j
public final class ClusterJobs {

    private ClusterJobs() {}

    public static void forEachCluster(String job, List<ObClusterOverviewEntity> clusters,
            Consumer<ObClusterOverviewEntity> work) {
        List<String> failures = new ArrayList<>();
        for (ObClusterOverviewEntity cluster : clusters) {
            if (cluster.getStatus() != ObClusterStatus.RUNNING && cluster.getStatus() != ObClusterStatus.UNAVAILABLE) {
                continue;
            }
            try {
                work.accept(cluster);
            } catch (RuntimeException e) {
                log.warn("{} failed on cluster {}: {}", job, cluster.getName(), e.getMessage());
                failures.add(cluster.getName() + " (" + e.getMessage() + ")");
            }
        }
        if (!failures.isEmpty()) {
            throw ExceptionUtils.jobFailure(ErrorCodes.CLUSTER_JOB_FAILED, job + " on " + failures);
        }
    }
}
