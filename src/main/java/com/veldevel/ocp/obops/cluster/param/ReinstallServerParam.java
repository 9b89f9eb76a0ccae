/*
 * Package name to reinstall a server with; it must be non-blank.
 */
package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ReinstallServerParam {

    @NotBlank
    private String rpmName;
}
