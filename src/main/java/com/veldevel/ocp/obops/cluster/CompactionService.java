/*
 * Reads a cluster's compaction rounds (the latest, one by version, or recent completed ones) and
 * reads and patches its compaction settings.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionSettings;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionUpdateSettings;

import java.util.List;

public interface CompactionService {

    ClusterCompaction getLatestCompactionDetails(Long clusterId);

    ClusterCompaction getCompactionDetailsByVersion(Long clusterId, Long version);

    List<ClusterCompaction> listLatestCompletedCompactions(Long clusterId, Integer count);

    ClusterCompactionSettings getCompactionSettings(Long clusterId);

    ClusterCompactionSettings patchCompactionSettings(Long clusterId, ClusterCompactionUpdateSettings settings);
}
