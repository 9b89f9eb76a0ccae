/*
 * Connection settings for one SSH session; the password is used only when privateKey is empty, and
 * a null timeoutSeconds falls back to 30 seconds.
 */
package com.veldevel.ocp.compute.host.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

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

    private Integer timeoutSeconds;
}
