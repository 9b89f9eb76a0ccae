package com.veldevel.ocp.core.security.organization.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

/**
 * Name required; external id optional; both at most 128 characters.
 */
@Data
public class OrganizationParam {

    @NotBlank
    @Size(max = 128)
    private String name;

    @Size(max = 128)
    private String externalId;
}
