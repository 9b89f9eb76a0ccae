/*
 * Turns an address, SSH port and credential id into ExecutorProperties for the remote executor,
 * reading the stored SSH credential and the configured timeout.
 */
package com.veldevel.ocp.compute.host.executor;

import com.veldevel.ocp.compute.host.ExecutorPropertiesBuilder;
import com.veldevel.ocp.compute.host.model.ExecutorProperties;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/** Builds SSH properties from a stored credential: by private key (secret: its passphrase), else password. */
public class ExecutorPropertiesBuilderImpl implements ExecutorPropertiesBuilder {

    @Autowired
    private CredentialService credentialService;

    /**
     * Read from ocp.host.ssh.timeout-seconds, and 30 when that property is unset.
     */
    @Value("${ocp.host.ssh.timeout-seconds:30}")
    private Integer timeoutSeconds;

    @Override
    public ExecutorProperties build(String address, Integer sshPort, Long credentialId) {
        SshCredentialProperty credential = credentialService.getSshCredentialProperty(credentialId);
        // Uses isNotEmpty, as the factory does, so both choose the same sign-in mode. A credential
        // with a key and secret s yields passphrase s and no password; one without a key yields
        // password s and no passphrase.
        boolean byKey = StringUtils.isNotEmpty(credential.getPrivateKey());
        return ExecutorProperties.builder().address(address).port(sshPort).username(credential.getUsername())
                .password(byKey ? null : credential.getPassphrase()).privateKey(credential.getPrivateKey())
                .passphrase(byKey ? credential.getPassphrase() : null).timeoutSeconds(timeoutSeconds).build();
    }
}
