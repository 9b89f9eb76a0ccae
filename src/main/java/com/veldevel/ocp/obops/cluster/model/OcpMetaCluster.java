package com.veldevel.ocp.obops.cluster.model;

import lombok.Data;

/**
 * The managed cluster that holds the platform's own metadb; both fields are null when no managed cluster does.
 */
@Data
public class OcpMetaCluster {

    private Long clusterId;

    private String name;
}
