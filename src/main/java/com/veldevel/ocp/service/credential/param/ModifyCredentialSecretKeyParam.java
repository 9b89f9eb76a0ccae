/*
 * Carries a new secret key of 8 to 256 characters, not all whitespace; it is read from JSON but
 * left out of JSON output.
 */
package com.veldevel.ocp.service.credential.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public class ModifyCredentialSecretKeyParam {

    @NotBlank
    @Size(min = 8, max = 256)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String newSecretKey;
}
