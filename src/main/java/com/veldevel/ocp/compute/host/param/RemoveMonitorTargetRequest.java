/*
 * Request body naming hosts by id and one service, by type and name, for monitor-target removal.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import java.util.List;

import lombok.Data;

@Data
public class RemoveMonitorTargetRequest {

    private List<Long> hostIds;
    private HostServiceType serviceType;
    private String serviceName;
}
