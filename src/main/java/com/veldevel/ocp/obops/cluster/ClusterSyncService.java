package com.veldevel.ocp.obops.cluster;

public interface ClusterSyncService {

    /**
     * With force, a cluster whose status is an operation is synced anyway.
     */
    void syncCluster(Long id, boolean force);

    /** Only the tenant records. */
    void syncTenants(Long id);
}
