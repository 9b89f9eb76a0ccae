/*
 * Input of a diagnosis, made with the builder: cluster, tenant, snapshot range, task id, top and
 * slow SQL limits, and SQL text length.
 */
package com.veldevel.ocp.perf.awr.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DiagnosisParam {

    private Long clusterId;
    private Long tenantId;
    private Long startSnapshotId;
    private Long endSnapshotId;
    private Long taskId;
    private Long topSqlLimit;
    private Long slowSqlLimit;
    private Integer sqlTextLength;
}
