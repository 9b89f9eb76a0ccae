package com.veldevel.ocp.compute.host.task;

import com.veldevel.ocp.compute.host.ExecutorPropertiesBuilder;
import com.veldevel.ocp.compute.host.RemoteExecutor;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.host.model.ExecuteResult;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Runs a command on a host over SSH, signed in with the host's credential. */
@Component
public class HostShell {

    @Autowired
    private ExecutorPropertiesBuilder executorPropertiesBuilder;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /** The command's result; IllegalStateException with its error when it exits non-zero. */
    public ExecuteResult run(HostEntity host, String command) {
        // Opens a new SSH session on every call and closes it when run returns or throws.
        try (RemoteExecutor executor = remoteExecutorFactory.create(executorPropertiesBuilder.build(
                host.getInnerIpAddress(), host.getSshPort(), host.getCredentialId()))) {
            ExecuteResult result = executor.execute(command);
            // Any non-zero exit throws; only the error output goes into the message.
            if (!result.isSuccess()) {
                throw new IllegalStateException("command on " + host.getInnerIpAddress() + " exited with "
                        + result.getExitCode() + ": " + result.getError());
            }
            return result;
        }
    }

    /** The text as one single-quoted shell word. */
    public static String quote(String text) {
        // Each ' becomes '\'' (close the quote, add an escaped quote, reopen). For example, it's
        // becomes 'it'\''s'.
        return "'" + text.replace("'", "'\\''") + "'";
    }
}
