package com.veldevel.ocp.inspection.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** An inspection report of a cluster, kept until the cleanup's expiry. */
@Data
@Entity
@Table(name = "inspection_report")
public class InspectionReportEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long obClusterId;

    /**
     * The cleanup compares against this, and a row with a null createTime is never deleted by it.
     */
    private OffsetDateTime createTime;
}
