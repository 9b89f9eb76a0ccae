package com.veldevel.ocp.core.model.obproxy;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * The proxyro password that proxies sign in to a cluster with, and the clusters to check (a proxy cluster's
 * own links when none).
 */
@Data
public class CheckObLinkParam {

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String proxyroPassword;

    private List<Long> obClusterIds;
}
