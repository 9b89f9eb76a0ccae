/*
 * One property to set: a non-blank name and a value that is not null.
 */
package com.veldevel.ocp.service.parameter.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class UpdateConfigParameterParam {

    @NotBlank
    private String name;

    @NotNull
    private String value;
}
