/*
 * Bean Validation rejects a blank name and a null type, cpuCore or memorySize; logDiskSize and
 * storageArchitecture are optional, and the limit rule checks only cores and memory.
 */
package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.ocp.core.constant.ob.tenant.UnitSpecType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** A new unit spec, in CPU cores and GB. */
@Data
public class CreateUnitSpecParam {

    @NotBlank
    private String name;

    @NotNull
    private UnitSpecType type;

    @NotNull
    private Double cpuCore;

    @NotNull
    private Double memorySize;

    private Double logDiskSize;

    private String storageArchitecture;
}
