/*
 * Names a cluster and its new proxyro password; both must be non-blank.
 */
package com.veldevel.ocp.service.odpclient.model;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class UpdateProxyroPasswdParam {

    @NotBlank
    private String obClusterName;

    @NotBlank
    private String proxyroPassword;
}
