package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** A unit spec's new sizes, in CPU cores and GB. */
@Data
public class ModifyUnitSpecParam {

    @NotNull
    private Double cpuCore;

    @NotNull
    private Double memorySize;

    /**
     * Optional; validation requires only cpuCore and memorySize.
     */
    private Double logDiskSize;
}
