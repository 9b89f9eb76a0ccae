package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.model.ExecuteResult;

/** A signed-in session on one host that runs shell commands; close it when done. */
public interface RemoteExecutor extends AutoCloseable {

    /** Runs the command in the host's shell and waits for its exit code and output. */
    ExecuteResult execute(String command);

    /**
     * Narrowed from AutoCloseable so try-with-resources needs no catch for Exception.
     */
    @Override
    void close();
}
