/*
 * JPA entity for table ob_awr_snapshot: one row per snapshot of a cluster, with an
 * identity-generated id, the cluster, the time taken and the statistics held as one MEDIUMTEXT
 * string.
 */
package com.veldevel.ocp.perf.awr.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A snapshot of a cluster's statistics (GV$SYSSTAT as JSON TopMetricValues), at its time. */
@Data
@Entity
@Table(name = "ob_awr_snapshot")
public class AwrSnapshotEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long clusterId;
    private OffsetDateTime snapshotTime;
    /**
     * MEDIUMTEXT makes room for a JSON body longer than a default VARCHAR column.
     */
    @Column(columnDefinition = "MEDIUMTEXT")
    private String stats;
}
