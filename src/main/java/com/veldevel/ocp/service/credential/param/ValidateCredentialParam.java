/*
 * Request to check a credential of the given target type; bean validation goes only into the batch
 * SSH property, and only when it is present.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ValidateCredentialParam {

    @NotNull
    private AccessTargetType targetType;

    private SshCredentialProperty sshCredentialProperty;

    @Valid
    private BatchSshValidateProperty batchSshValidateProperty;

    private AgentCredentialProperty agentCredentialProperty;

    private ObJdbcCredentialProperty obJdbcCredentialProperty;

    private KeystoreCredentialProperty keystoreCredentialProperty;
}
