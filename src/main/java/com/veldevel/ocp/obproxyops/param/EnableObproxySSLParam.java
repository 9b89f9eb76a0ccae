package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** The certificate group whose files the proxies serve SSL with. */
@Data
public class EnableObproxySSLParam {

    /**
     * Required. The request names the group by id only.
     */
    @NotNull
    private Long certificateGroupId;
}
