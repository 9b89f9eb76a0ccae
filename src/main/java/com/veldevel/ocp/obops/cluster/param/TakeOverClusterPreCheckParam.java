package com.veldevel.ocp.obops.cluster.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * A running cluster to take over: one of its servers (address and SQL port) and its passwords.
 */
@Data
public class TakeOverClusterPreCheckParam {

    @NotBlank
    private String address;

    @NotNull
    private Integer port;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String rootSysPassword;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String proxyroPassword;
}
