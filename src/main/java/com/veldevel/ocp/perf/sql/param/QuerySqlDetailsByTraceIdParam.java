/*
 * Selects executions by trace id together with cluster, tenant, server, SQL id, time range and
 * cause.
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
public class QuerySqlDetailsByTraceIdParam {

    private Long clusterId;

    private Long tenantId;

    private Long serverId;

    private String sqlId;

    private String traceId;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private String cause;
}
