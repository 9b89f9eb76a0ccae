package com.veldevel.ocp.obops.cluster.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * A running cluster to take over: one of its servers and its passwords.
 */
@Data
public class TakeOverClusterPreCheckParam {

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String rootSysPassword;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String proxyroPassword;
}
