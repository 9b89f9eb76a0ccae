/*
 * Brief view of a cluster: its id, obClusterId, name, type, status and version.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

import lombok.Data;

@Data
public class Cluster {

    private Long id;
    private String name;
    private Long obClusterId;
    private String type;
    private ObClusterStatus status;
    private String obVersion;
}
