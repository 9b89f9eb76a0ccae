/*
 * Carries only the time range and SQL ids; QueryNewSqlLabelParam adds the cluster and tenant.
 */
package com.veldevel.ocp.perf.sql.param;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/** The SQL ids to label. */
@Data
public class QueryNewSqlLabelParamAggregation {

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private List<String> sqlList;
}
