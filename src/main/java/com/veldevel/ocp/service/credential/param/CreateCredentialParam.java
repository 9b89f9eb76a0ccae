/*
 * Request body for creating a stored credential: a name of at most 128 characters, an optional
 * description, the target type, and the property object for that kind of target.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public class CreateCredentialParam {

    @NotBlank
    @Size(max = 128)
    private String name;

    @Size(max = 256)
    private String description;

    @NotNull
    private AccessTargetType targetType;

    @Valid
    private SshCredentialProperty sshCredentialProperty;

    @Valid
    private AgentCredentialProperty agentCredentialProperty;

    @Valid
    private ObJdbcCredentialProperty obJdbcCredentialProperty;

    @Valid
    private KeystoreCredentialProperty keystoreCredentialProperty;
}
