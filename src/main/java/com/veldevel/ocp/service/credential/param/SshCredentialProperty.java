package com.veldevel.ocp.service.credential.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/** SSH sign-in: the password, or a private key with its optional passphrase. */
@Data
public class SshCredentialProperty {

    private String username;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String passphrase;

    /**
     * Write-only like passphrase: accepted in requests, left out of responses.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String privateKey;

    private List<String> targets;
}
