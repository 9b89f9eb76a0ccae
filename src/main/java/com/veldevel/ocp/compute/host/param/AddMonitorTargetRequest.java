/*
 * Request to register monitoring of a named, versioned service on hosts, whose ids and ports are
 * given as HostMonitorInfo entries.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import java.util.List;

import lombok.Data;

@Data
public class AddMonitorTargetRequest {

    private HostServiceType serviceType;
    private String serviceName;
    private String version;
    private Long softwarePackageId;
    private List<HostMonitorInfo> hostMonitorInfos;
}
