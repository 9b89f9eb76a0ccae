package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * The server package installed again on a server's host.
 */
@Data
public class ReinstallServerParam {

    @NotBlank
    private String rpmName;
}
