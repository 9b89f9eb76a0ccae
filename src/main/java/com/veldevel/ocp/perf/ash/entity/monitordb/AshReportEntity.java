/*
 * JPA entity for a stored ASH report: cluster, tenant, name, time range and creation time. It also
 * holds the report's data text and its HTML page.
 */
package com.veldevel.ocp.perf.ash.entity.monitordb;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** An ASH report: its range, its data as JSON and as HTML. */
@Data
@Entity
@Table(name = "ob_ash_report")
public class AshReportEntity {

    /**
     * The database assigns the id on insert through an identity column.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long clusterId;
    private Long tenantId;
    private String name;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private OffsetDateTime createTime;
    @Column(length = 65535)
    private String data;
    /**
     * MEDIUMTEXT because the rendered page can outgrow the 65535 length given to data.
     */
    @Column(columnDefinition = "MEDIUMTEXT")
    private String html;
}
