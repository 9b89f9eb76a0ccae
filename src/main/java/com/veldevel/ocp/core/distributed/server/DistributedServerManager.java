package com.veldevel.ocp.core.distributed.server;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** The state of this server within the server group, as scheduled work needs it. */
@Component
public class DistributedServerManager {

    /** A read-only server serves the API but runs no scheduled work. */
    @Value("${ocp.server.read-only:false}")
    private boolean readOnly;

    public boolean isReadOnly() {
        return readOnly;
    }
}
