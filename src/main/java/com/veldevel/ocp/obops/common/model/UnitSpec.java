package com.veldevel.ocp.obops.common.model;

import com.veldevel.ocp.core.constant.ob.tenant.UnitSpecType;

import lombok.Data;

/** A unit spec: a named size of resource units, in CPU cores and GB. */
@Data
public class UnitSpec {

    private Long id;

    private String name;

    private UnitSpecType type;

    private Double cpuCore;

    private Double memorySize;

    private Double logDiskSize;

    private String storageArchitecture;
}
