package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * A credential to try before it is stored: the property of the target type is used (for HOST the
 * batch property, naming a stored credential, when it is given).
 */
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
