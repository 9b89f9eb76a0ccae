package com.veldevel.ocp.service.credential.param;

import jakarta.validation.constraints.Size;

import lombok.Data;

/** A change of a stored credential: only the fields given are changed. */
@Data
public class ModifyCredentialParam {

    @Size(max = 128)
    private String name;

    @Size(max = 256)
    private String description;

    private SshCredentialProperty sshCredentialProperty;

    private ObJdbcCredentialProperty obJdbcCredentialProperty;

    private KeystoreCredentialProperty keystoreCredentialProperty;
}
