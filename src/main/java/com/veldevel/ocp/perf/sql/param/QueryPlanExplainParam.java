/*
 * Carries the cluster, tenant, time range and uid of an explain query; its fields match
 * QueryPlanTrendsParam's one for one.
 */
package com.veldevel.ocp.perf.sql.param;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryPlanExplainParam {

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Long clusterId;

    private Long tenantId;

    private String uid;
}
