/*
 * Builds this server's id as host:port once at startup, from server.address or the machine's own
 * address.
 */
package com.veldevel.ocp.core.distributed.server;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** This OCP server as a member of the (single-node) server group. */
@Component
public class LocalServer {

    private final String id;

    public LocalServer(@Value("${server.address:}") String address, @Value("${server.port:8080}") int port)
            throws UnknownHostException {
        // An empty server.address falls back to the local host's IP address, so host h1 and port
        // 8080 give h1:8080; a failed lookup fails bean creation.
        String host = address.isEmpty() ? InetAddress.getLocalHost().getHostAddress() : address;
        this.id = host + ":" + port;
    }

    public String getId() {
        return id;
    }
}
