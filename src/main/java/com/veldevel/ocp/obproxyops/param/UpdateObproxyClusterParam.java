package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** What a proxy cluster record may change: its name. */
@Data
public class UpdateObproxyClusterParam {

    @NotBlank
    private String name;
}
