/*
 * A non-blank parameter name and its new value, which may be empty but not null.
 */
package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ChangeObproxyParameterParam {

    @NotBlank
    private String name;
    @NotNull
    private String value;
}
