/*
 * Carries a non-blank new password that Jackson reads from requests but never writes into
 * serialized output.
 */
package com.veldevel.ocp.obproxyops.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ChangeObproxyPasswordParam {

    @NotBlank
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String newPassword;
}
