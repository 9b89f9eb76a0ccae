/*
 * Lombok bean with a builder carrying the cluster, tenant, name and time range for generating an
 * ASH report.
 */
package com.veldevel.ocp.perf.ash.param;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class GenerateAshReportParam {

    private Long clusterId;
    private Long tenantId;
    private String name;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
