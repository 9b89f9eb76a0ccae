package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.model.ExecutorProperties;

/** Builds the connection properties of a host from its address, SSH port and stored credential. */
public interface ExecutorPropertiesBuilder {

    /** Reads the credential (decrypted) and returns the properties that RemoteExecutorFactory connects with. */
    ExecutorProperties build(String address, Integer sshPort, Long credentialId);
}
