package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.model.ExecutorProperties;

/** Opens the channel the program runs commands on a host through, before (and besides) its agent. */
public interface RemoteExecutorFactory {

    /**
     * Returns a session that is already signed in; the caller owns it and must close it.
     */
    RemoteExecutor create(ExecutorProperties properties);
}
