package com.veldevel.ocp.core.tag.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public class UpdateTagRequest {

    @NotBlank
    @Size(max = 64)
    private String key;

    @NotBlank
    @Size(max = 128)
    private String value;

    @Size(max = 256)
    private String description;
}
