package com.veldevel.ocp.core.rpc;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the calls between servers of the group through their internal APIs.
 */
@Data
@Component
public class InternalRpcProperty {

    /** The servlet context path the servers serve their APIs under: server.servlet.context-path. */
    @Value("${server.servlet.context-path:}")
    private String contextPath;
}
