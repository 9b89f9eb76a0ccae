/*
 * Filters samples by cluster, tenant, SQL id, time range, cause, server, database and user, each
 * left null when not set, and pages the result.
 */
package com.veldevel.ocp.perf.sql.param;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.domain.Pageable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlAuditSampleParam {

    /**
     * The slow SQL alarm passes Pageable.unpaged() here to get every match.
     */
    private Pageable pageable;

    private Long clusterId;

    private Long tenantId;

    private String sqlId;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private String cause;

    private Long serverId;

    private String dbName;

    private Long obDbId;

    private String userName;
}
