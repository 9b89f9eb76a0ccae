package com.veldevel.ocp.core.rpc;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Settings of the calls between servers of the group through their internal APIs. */
@Data
@Component
public class InternalRpcProperty {

    /**
     * Empty when the application is served at the root path.
     */
    @Value("${server.servlet.context-path:}")
    private String contextPath;
}
