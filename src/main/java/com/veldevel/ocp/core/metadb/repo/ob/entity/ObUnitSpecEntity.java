/*
 * JPA entity for a unit specification: a name, a UnitSpecType, CPU cores, memory and log disk
 * sizes as doubles, and a storage architecture string.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.tenant.UnitSpecType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "ob_unit_spec")
public class ObUnitSpecEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @Enumerated(EnumType.STRING)
    private UnitSpecType type;

    private Double cpuCore;

    private Double memorySize;

    private Double logDiskSize;

    private String storageArchitecture;
}
