/*
 * One stored check or repair run of a host: reportType is CHECK or REPAIR, productTypes holds the
 * comma-joined names, and items holds the JSON array of results.
 */
package com.veldevel.ocp.compute.checker.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "compute_system_check_report")
public class SystemCheckReportEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long hostId;

    private String reportType;

    private Long taskId;

    private String productTypes;

    private Boolean passed;

    /**
     * TEXT, so the JSON of the item list is not held to a default column length.
     */
    @Column(columnDefinition = "TEXT")
    private String items;

    private OffsetDateTime createTime;
}
