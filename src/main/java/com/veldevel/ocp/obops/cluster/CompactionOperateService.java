package com.veldevel.ocp.obops.cluster;

/** Starts a cluster's major compaction, or clears its error flag. */
public interface CompactionOperateService {

    void triggerCompactionForObCluster(Long clusterId);

    void clearCompactionErrorFlagForObCluster(Long clusterId);
}
