/*
 * Id and name of a cluster, held as one small pair.
 */
package com.veldevel.ocp.obops.cluster.model;

import lombok.Data;

@Data
public class OcpMetaCluster {

    private Long clusterId;

    private String name;
}
