package com.veldevel.ocp.obops.cluster;

/** Refreshes what the metadb records of a cluster from the cluster itself. */
public interface ClusterSyncService {

    void syncCluster(Long id, boolean force);

    /** Only the tenant records. */
    void syncTenants(Long id);
}
