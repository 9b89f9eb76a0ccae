package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import java.util.List;

import lombok.Data;

/**
 * A service (type and name) that the agents of these hosts no longer monitor.
 */
@Data
public class RemoveMonitorTargetRequest {

    private List<Long> hostIds;
    private HostServiceType serviceType;
    private String serviceName;
}
