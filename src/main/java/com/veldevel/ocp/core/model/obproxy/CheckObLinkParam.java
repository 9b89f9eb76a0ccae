package com.veldevel.ocp.core.model.obproxy;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * The proxyro password that proxies sign in to a cluster with.
 */
@Data
public class CheckObLinkParam {

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String proxyroPassword;
}
