/*
 * A unit size: id, name, type, CPU cores, memory and log disk sizes, and storage architecture.
 */
package com.veldevel.ocp.obops.common.model;

import com.veldevel.ocp.core.constant.ob.tenant.UnitSpecType;

import lombok.Data;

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
