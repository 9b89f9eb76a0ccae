/*
 * The certificate group to use when turning SSL on; it is required.
 */
package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class EnableObSSLParam {

    @NotNull
    private Long certificateGroupId;
}
