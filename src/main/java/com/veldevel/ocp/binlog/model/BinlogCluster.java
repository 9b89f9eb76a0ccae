/*
 * Lombok data holder for a cluster's id, name, version, port, status and creation time, with its
 * server list and an instance count.
 */
package com.veldevel.ocp.binlog.model;

import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class BinlogCluster {

    private Long id;
    private String name;
    private String version;
    private Integer port;
    private BinlogClusterStatus status;
    private OffsetDateTime createTime;
    private List<BinlogServer> servers;
    private int instanceCount;
}
