package com.veldevel.ocp.core.distributed.service;

import com.veldevel.ocp.core.distributed.server.LocalServer;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Tells which server of the group runs a service that only one server may run. */
@Component
@RequiredArgsConstructor
public class DistributedServiceManager {

    private final LocalServer localServer;

    /**
     * serviceName is not consulted: every service maps to this server's LocalServer id.
     */
    public String getServiceServerId(String serviceName) {
        return localServer.getId();
    }
}
