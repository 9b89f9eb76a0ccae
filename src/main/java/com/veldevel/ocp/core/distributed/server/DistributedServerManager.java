package com.veldevel.ocp.core.distributed.server;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** The state of this server within the server group, as scheduled work needs it. */
@Component
public class DistributedServerManager {

    /** A read-only server serves the API but runs no scheduled work. */
    @Value("${ocp.server.read-only:false}")
    private boolean readOnly;

    /** This server's address, as other servers and Prometheus reach it. */
    @Value("${ocp.server.address:127.0.0.1}:${server.port:8080}")
    private String address;

    /**
     * False unless ocp.server.read-only is set to true.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /** The servers of the platform serving now: this one. */
    public List<DistributedServer> getActiveServers() {
        // Lists only this server, its id joined from ocp.server.address and server.port; with
        // neither set, the loopback default and port 8080.
        return List.of(new DistributedServer(address));
    }
}
