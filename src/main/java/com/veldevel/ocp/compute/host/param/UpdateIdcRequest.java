/*
 * Request body for editing an IDC: it needs a non-blank name and a non-null region id.
 */
package com.veldevel.ocp.compute.host.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class UpdateIdcRequest {

    @NotBlank
    private String name;
    private String description;
    @NotNull
    private Long regionId;
}
