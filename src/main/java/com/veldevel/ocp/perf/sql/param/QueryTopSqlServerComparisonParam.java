/*
 * Sets one cluster, tenant and time range, and two server lists, servers and baselineServers,
 * whose SQLs are compared.
 */
package com.veldevel.ocp.perf.sql.param;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class QueryTopSqlServerComparisonParam {

    private Long clusterId;

    private Long tenantId;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private List<Long> baselineServers;

    private List<Long> servers;

    private boolean mergeDynamicSql;
}
