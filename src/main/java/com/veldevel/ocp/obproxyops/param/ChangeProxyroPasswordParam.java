/*
 * Carries the proxyro password, read from JSON but left out of serialized output; it may be null.
 */
package com.veldevel.ocp.obproxyops.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ChangeProxyroPasswordParam {

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String proxyroPassword;
}
