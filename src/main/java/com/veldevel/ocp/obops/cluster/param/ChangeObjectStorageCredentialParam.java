/*
 * Object storage access id and key, both required to be non-blank.
 */
package com.veldevel.ocp.obops.cluster.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.ToString;

@Data
public class ChangeObjectStorageCredentialParam {

    @NotBlank
    private String accessId;

    /**
     * The key never appears in toString or in serialized JSON; it is only read from input.
     */
    @NotBlank
    @ToString.Exclude
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String accessKey;
}
