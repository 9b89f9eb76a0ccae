/*
 * JPA entity for table ob_awr_report: one report per row, with an identity-generated id, the
 * cluster, a name, the snapshot ids and times bounding it, the creation time, and two MEDIUMTEXT
 * bodies.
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

/** A workload report between two snapshots: its data as JSON and as HTML. */
@Data
@Entity
@Table(name = "ob_awr_report")
public class WorkloadReportEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long clusterId;
    private String name;
    private Long startSnapshotId;
    private Long endSnapshotId;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private OffsetDateTime createTime;
    /**
     * The same report is kept twice: here as JSON, and below as rendered HTML.
     */
    @Column(columnDefinition = "MEDIUMTEXT")
    private String data;
    @Column(columnDefinition = "MEDIUMTEXT")
    private String html;
}
