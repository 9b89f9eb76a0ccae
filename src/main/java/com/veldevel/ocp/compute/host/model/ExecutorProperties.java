package com.veldevel.ocp.compute.host.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where and as whom to sign in on a host: by password, or by private key with its passphrase.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExecutorProperties {

    private String address;

    private Integer port;

    private String username;

    private String password;

    private String privateKey;

    private String passphrase;

    /** Connect, sign-in and command timeout. */
    private Integer timeoutSeconds;
}
