package com.veldevel.ocp.service.monitor;

import com.veldevel.ocp.compute.host.param.HostMonitorInfo;
import com.veldevel.ocp.core.constant.compute.HostServiceType;

import java.util.List;

/** The services that the hosts' agents monitor. */
public interface AgentMonitorTargetService {

    /** Records the service on each host and adds it to the host agent's config, replacing the same one. */
    void addMonitorTarget(HostServiceType serviceType, String serviceName, String version, Long softwarePackageId,
            List<HostMonitorInfo> hostMonitorInfos);

    /** Drops the service's records of each host and removes it from the host agent's config. */
    void removeMonitorTarget(List<Long> hostIds, HostServiceType serviceType, String serviceName);
}
