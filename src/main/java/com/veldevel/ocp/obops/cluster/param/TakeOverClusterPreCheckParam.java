/*
 * Connection details for an existing cluster: a required address and port, and two passwords.
 */
package com.veldevel.ocp.obops.cluster.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class TakeOverClusterPreCheckParam {

    @NotBlank
    private String address;

    @NotNull
    private Integer port;

    /**
     * Both passwords are read from JSON input and left out of JSON output.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String rootSysPassword;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String proxyroPassword;
}
