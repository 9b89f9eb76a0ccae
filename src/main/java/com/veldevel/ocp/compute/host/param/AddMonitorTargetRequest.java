package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import java.util.List;

import lombok.Data;

/**
 * A service (type, name, version, the software package it came from) for the agents of these hosts to monitor.
 */
@Data
public class AddMonitorTargetRequest {

    private HostServiceType serviceType;
    private String serviceName;
    private String version;
    private Long softwarePackageId;
    private List<HostMonitorInfo> hostMonitorInfos;
}
