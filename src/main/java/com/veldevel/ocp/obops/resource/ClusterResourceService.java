package com.veldevel.ocp.obops.resource;

import com.veldevel.ocp.obops.resource.model.ClusterResourceSettings;

public interface ClusterResourceService {

    /**
     * The cluster's settings, or those of a new unsaved entity while it has no row.
     */
    ClusterResourceSettings getClusterResourceSettings(Long clusterId);

    /** Changes the settings that the patch carries; returns them all. */
    ClusterResourceSettings modifyClusterResourceSettings(Long clusterId, ClusterResourceSettings settings);
}
