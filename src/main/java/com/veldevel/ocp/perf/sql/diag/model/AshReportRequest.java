package com.veldevel.ocp.perf.sql.diag.model;

import java.time.OffsetDateTime;

import lombok.Data;

/** The cluster's active sessions in the range, of one tenant when tenantId is set. */
@Data
public class AshReportRequest {

    private Long clusterId;
    private Long tenantId;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
