/*
 * Starts a major compaction on a cluster or clears its compaction error flag.
 */
package com.veldevel.ocp.obops.cluster;

public interface CompactionOperateService {

    void triggerCompactionForObCluster(Long clusterId);

    void clearCompactionErrorFlagForObCluster(Long clusterId);
}
