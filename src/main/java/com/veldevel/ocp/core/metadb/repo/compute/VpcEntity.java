/*
 * Stores VPCs in compute_vpc, each with a name, description, and create and update times;
 * HostEntity.vpcId refers to these rows.
 */
package com.veldevel.ocp.core.metadb.repo.compute;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "compute_vpc")
public class VpcEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * No column constraint is declared, so any uniqueness of names is up to callers.
     */
    private String name;

    private String description;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
