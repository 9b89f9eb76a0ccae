/*
 * Request body for a template: the name needs non-whitespace text, the map at least one entry, and
 * the description may be null.
 */
package com.veldevel.ocp.binlog.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.Map;

import lombok.Data;

@Data
public class BinlogClusterParameterTemplateRequest {

    @NotBlank
    private String name;

    private String description;

    @NotEmpty
    private Map<String, String> parameters;
}
