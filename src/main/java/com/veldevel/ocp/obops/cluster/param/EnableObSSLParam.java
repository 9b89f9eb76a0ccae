package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * The certificate group a cluster's SQL connections use with SSL: its CA certificate, server certificate and
 * private key.
 */
@Data
public class EnableObSSLParam {

    @NotNull
    private Long certificateGroupId;
}
