/*
 * Common integration request fields, validated on input: the name must be non-blank and at most
 * 255 characters, and the address non-blank.
 */
package com.veldevel.ocp.service.integration.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public class IntegrationParam {

    @NotBlank
    @Size(max = 255)
    private String name;

    /** The base URL, http(s)://host:port. */
    @NotBlank
    private String address;

    private String username;

    /**
     * Accepted from JSON input but left out of serialized output.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;

    private String description;
}
