package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** A database cluster for proxies to route to. */
@Data
public class ObLinkParam {

    @NotNull
    private Long obClusterId;
}
