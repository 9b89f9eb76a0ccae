/*
 * Data holder linking a tenant by id and name to a cluster by id and name, with an active flag,
 * replica count and instances.
 */
package com.veldevel.ocp.binlog.model;

import com.veldevel.ocp.core.model.binlog.BinlogInstance;

import java.util.List;

import lombok.Data;

@Data
public class TenantBinlogService {

    private Long obTenantId;
    private String obTenantName;
    private Long binlogClusterId;
    private String binlogClusterName;
    private boolean active;
    private int replicaNum;
    private List<BinlogInstance> instances;
}
