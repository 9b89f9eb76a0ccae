/*
 * Host to put the server on and the package to install there; both are required.
 */
package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ReplaceServerParam {

    @NotNull
    private Long hostId;

    @NotBlank
    private String rpmName;
}
