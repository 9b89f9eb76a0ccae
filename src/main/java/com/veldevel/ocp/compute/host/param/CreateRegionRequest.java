/*
 * Name and optional description of a new region; the name must not be blank.
 */
package com.veldevel.ocp.compute.host.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class CreateRegionRequest {

    @NotBlank
    private String name;
    private String description;
}
