package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** The package of the deprecated upgrade route. */
@Data
public class UpgradeObproxyParam {

    @NotBlank
    private String shortRpmName;

    /**
     * Optional; unlike the package name it carries no constraint.
     */
    private String packageOperatingSystem;
}
