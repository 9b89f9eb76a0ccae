package com.veldevel.ocp.service.parameter.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** A new value of a config property. */
@Data
public class UpdateConfigParameterParam {

    @NotBlank
    private String name;

    @NotNull
    private String value;
}
