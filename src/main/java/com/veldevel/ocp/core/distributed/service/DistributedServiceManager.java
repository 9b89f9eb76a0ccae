package com.veldevel.ocp.core.distributed.service;

import com.veldevel.ocp.core.distributed.server.LocalServer;

import org.springframework.stereotype.Component;

/**
 * Tells which server of the server group runs a service that only one server may run (such as
 * the rate-limit counters).
 */
@Component
public class DistributedServiceManager {

    private final LocalServer localServer;

    public DistributedServiceManager(LocalServer localServer) {
        this.localServer = localServer;
    }

    /**
     * Returns the id of the server running the service. The group has one member, this server, so
     * it runs every service.
     */
    public String getServiceServerId(String serviceName) {
        return localServer.getId();
    }
}
