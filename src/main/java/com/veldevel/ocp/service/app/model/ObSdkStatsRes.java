package com.veldevel.ocp.service.app.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A server's pools of connections to the managed clusters. */
@Data
@AllArgsConstructor
public class ObSdkStatsRes {

    private String serverId;
    /**
     * One entry per pool that ObConnectors held; empty when it held none.
     */
    private List<ConnectionPoolStats> connectionPools;
}
