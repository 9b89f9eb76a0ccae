package com.veldevel.ocp.compute.host.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * New name and description of a region.
 */
@Data
public class UpdateRegionRequest {

    @NotBlank
    private String name;
    private String description;
}
