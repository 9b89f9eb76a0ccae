package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

/** The cluster reads as DefaultPerfConfiguration makes them. */
public class ClusterDaoManagerImpl extends ClusterDaoManager {}
