/*
 * Holds a SQL list query's cluster, tenant, range, server, text and filter expression, plus limit,
 * extra columns, inner flag and text length. The fields are named as in QueryTopSqlParam, and each
 * unset field stays null.
 */
package com.veldevel.ocp.perf.sql.param;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryNewSqlParam {

    private Long clusterId;

    private Long tenantId;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Long serverId;

    private Long limit;

    private String sqlText;

    private List<String> customColumns;

    private String filterExpression;

    private Boolean inner;

    private Integer sqlTextLength;
}
