/*
 * One server: ids, address, port and sqlPort, zone, host, status, version, root service flag and
 * start time.
 */
package com.veldevel.ocp.obops.common.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class Server {

    private Long id;

    private String ip;

    private Integer port;

    private Integer sqlPort;

    private String zoneName;

    private Long hostId;

    private ObServerStatus status;

    private String version;

    private Boolean withRootserver;

    private OffsetDateTime startTime;
}
