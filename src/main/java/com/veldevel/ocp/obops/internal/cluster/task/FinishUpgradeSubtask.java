package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Ends an upgrade: syncs the cluster's records from it (servers, version), records the operating system of the
 * packages installed when all zones share one (packageOperatingSystem, else empty), and marks the cluster RUNNING.
 */
@Component
@RequiredArgsConstructor
public class FinishUpgradeSubtask implements Subtask {

    private final ClusterSyncService clusterSyncService;
    private final ClusterDaoManager clusterDaoManager;
    private final ObClusterRepository clusterRepository;

    @Override
    public void run(TaskContext context) {
        Long clusterId = context.getLong("clusterId");
        clusterSyncService.syncCluster(clusterId, true);
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        if (StringUtils.isNotEmpty(context.get("packageOperatingSystem"))) {
            cluster.setPackageOperatingSystem(context.get("packageOperatingSystem"));
        }
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setUpdateTime(OffsetDateTime.now());
        clusterRepository.save(cluster);
        context.log("cluster {} runs version {}", cluster.getName(), cluster.getObVersion());
    }
}
