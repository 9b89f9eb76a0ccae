package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;

public interface HostAgentOperationService {

    /** Reinstalls the program's agent version on the host over SSH and waits until it answers. */
    TaskInstance autoReinstallHostAgentWithSystem(Long hostId);
}
