/*
 * Data holder for one binlog instance: where it runs (cluster, server, address), the OB cluster
 * and tenant it serves, whether it is master, and its status and position.
 */
package com.veldevel.ocp.core.model.binlog;

import com.veldevel.ocp.core.constant.binlog.BinlogInstanceStatus;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class BinlogInstance {

    private Long id;
    private String name;
    private Long clusterId;
    private String clusterName;
    private Long serverId;
    private String ip;
    private Integer port;
    private Long obClusterId;
    private String obClusterName;
    private Long obTenantId;
    private String obTenantName;
    private Boolean master;
    private BinlogInstanceStatus status;
    private Long position;
    private OffsetDateTime createTime;
}
