package com.veldevel.ocp.service.credential.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * SSH sign-in: the password (passphrase), or a private key (PEM / OpenSSH text) with its optional
 * passphrase; targets are the hosts ("address:port") it is for. Secrets are read from JSON but never
 * written to it.
 */
@Data
public class SshCredentialProperty {

    private String username;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String passphrase;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String privateKey;

    private List<String> targets;
}
