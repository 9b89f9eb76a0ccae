/*
 * A template's name, optional description and parameter map; the name must be non-blank and the
 * map non-null, though the map may be empty.
 */
package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.Data;

@Data
public class ObproxyParameterTemplateRequest {

    @NotBlank
    private String name;
    private String description;
    @NotNull
    private Map<String, String> parameters;
}
