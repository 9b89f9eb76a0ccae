/*
 * One server's binding status as shown. The config fields stay null when the server has no
 * binding.
 */
package com.veldevel.ocp.service.bindcpucore.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class ServerBindCoreState {

    private Long serverId;

    private String ip;

    private Integer port;

    private String zoneName;

    private Long configId;

    private String cpuCores;

    private String state;

    private OffsetDateTime checkTime;
}
