/*
 * Serves a cluster's CPU, memory and disk usage thresholds, kept in one settings row keyed by the
 * cluster's id. Both methods go through entity, which first checks the cluster and then falls back
 * to an unsaved row holding only the cluster id. modify applies the patch to that row and saves
 * it, so the first patch for a cluster creates its row.
 */
package com.veldevel.ocp.obops.resource;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterResourceSettingsEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterResourceSettingsRepository;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.resource.model.ClusterResourceSettings;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Reads and patches a cluster's settings row, the defaults standing in while it has none. */
@Service
@RequiredArgsConstructor
public class ClusterResourceServiceImpl implements ClusterResourceService {

    private final ClusterDaoManager clusterDaoManager;
    private final ObClusterResourceSettingsRepository repository;

    @Override
    public ClusterResourceSettings getClusterResourceSettings(Long clusterId) {
        return toSettings(entity(clusterId));
    }

    @Override
    public ClusterResourceSettings modifyClusterResourceSettings(Long clusterId, ClusterResourceSettings settings) {
        ObClusterResourceSettingsEntity entity = entity(clusterId);
        // A null field in the patch is skipped and keeps its stored value. For example, a patch
        // carrying only a CPU threshold of 80 changes that threshold alone.
        Optional.ofNullable(settings.getCpuUsageThreshold()).ifPresent(entity::setCpuUsageThreshold);
        Optional.ofNullable(settings.getMemoryUsageThreshold()).ifPresent(entity::setMemoryUsageThreshold);
        Optional.ofNullable(settings.getDiskUsageThreshold()).ifPresent(entity::setDiskUsageThreshold);
        return toSettings(repository.save(entity));
    }

    private ObClusterResourceSettingsEntity entity(Long clusterId) {
        // The result is unused; the call runs for the check it makes on the cluster id before the
        // settings row is read.
        clusterDaoManager.nullSafeGetCluster(clusterId);
        // The fallback row is not saved here, so reading the settings never writes to the table.
        return repository.findById(clusterId).orElseGet(() -> {
            ObClusterResourceSettingsEntity entity = new ObClusterResourceSettingsEntity();
            entity.setObClusterId(clusterId);
            return entity;
        });
    }

    private static ClusterResourceSettings toSettings(ObClusterResourceSettingsEntity entity) {
        return copy(entity, new ClusterResourceSettings());
    }
}
