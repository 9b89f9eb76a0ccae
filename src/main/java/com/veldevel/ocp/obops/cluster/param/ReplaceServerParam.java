package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * The host of the server that takes a server's place, and the server package installed there.
 */
@Data
public class ReplaceServerParam {

    @NotNull
    private Long hostId;

    @NotBlank
    private String rpmName;
}
