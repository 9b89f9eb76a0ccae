package com.veldevel.ocp.perf.platform.internal;

import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

/** Cluster lookups of the oas environment: its clusters are the metadb's, as on the platform. */
public class ClusterDaoManagerOnCloudImpl extends ClusterDaoManager {
}
