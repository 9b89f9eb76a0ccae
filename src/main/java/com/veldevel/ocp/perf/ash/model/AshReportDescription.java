/*
 * Lombok bean with AshReportEntity's fields except data and html, enough to list reports.
 */
package com.veldevel.ocp.perf.ash.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class AshReportDescription {

    private Long id;
    private Long clusterId;
    private Long tenantId;
    private String name;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private OffsetDateTime createTime;
}
