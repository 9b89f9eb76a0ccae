package com.veldevel.ocp.core.tag.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

/**
 * New key, value and description of a tag; the key and value stay unique among tags.
 */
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
