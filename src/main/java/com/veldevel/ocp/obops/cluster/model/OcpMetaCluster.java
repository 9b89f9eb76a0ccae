package com.veldevel.ocp.obops.cluster.model;

import lombok.Data;

/**
 * The managed cluster that holds the platform's own metadb.
 */
@Data
public class OcpMetaCluster {
}
