package com.veldevel.ocp.core.security.organization.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;

/**
 * Type and id name a resource, which several organizations may hold.
 */
@Data
public class ResourceParam {

    @NotBlank
    @Size(max = 64)
    private String resourceType;

    @NotNull
    private Long resourceId;
}
