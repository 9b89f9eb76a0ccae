/*
 * Wraps a QueryTopSqlParam with a current and a baseline time range, a server list and a flag to
 * merge dynamic SQLs.
 */
package com.veldevel.ocp.perf.sql.param;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class QueryTopSqlComparisonParam {

    private QueryTopSqlParam baseParam;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private OffsetDateTime baselineStartTime;

    private OffsetDateTime baselineEndTime;

    private List<Long> servers;

    private boolean mergeDynamicSql;
}
