/*
 * Stores the IDCs of regions in compute_idc, with each row linked to its region through a plain
 * regionId column.
 */
package com.veldevel.ocp.core.metadb.repo.compute;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** An IDC (machine room) of a region; azone marks an availability zone. */
@Data
@Entity
@Table(name = "compute_idc")
public class IdcEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    /**
     * Holds the id of a RegionEntity row; no JPA relation is mapped, so nothing loads or checks
     * the region.
     */
    private Long regionId;

    /**
     * Boxed Boolean, so it can be null; IdcRepository treats null the same as false.
     */
    private Boolean azone;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
