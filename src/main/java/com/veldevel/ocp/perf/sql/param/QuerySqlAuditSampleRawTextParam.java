/*
 * Filters samples like QuerySqlAuditSampleParam but adds a trace id, caps rows with a Long limit
 * instead of a Pageable, and has no database id.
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
public class QuerySqlAuditSampleRawTextParam {

    private Long clusterId;

    private Long tenantId;

    private String sqlId;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private String cause;

    private Long serverId;

    private String dbName;

    private String userName;

    private String traceId;

    private Long limit;
}
