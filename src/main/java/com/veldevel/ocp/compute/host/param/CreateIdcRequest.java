package com.veldevel.ocp.compute.host.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/**
 * A new IDC in a region.
 */
@Data
public class CreateIdcRequest {

    @NotBlank
    private String name;
    private String description;
    @NotNull
    private Long regionId;
    /** Whether the IDC is an availability zone (left out of lists asked with nonAzone). */
    private Boolean azone;
}
