/*
 * Filters for a SQL diagnosis query, made with Lombok's builder. Fields left unset stay null,
 * except dynamicSql and mergeDynamicSql, which default to false.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryDiagnosisParam {

    private Long clusterId;
    private Long tenantId;
    private String dbName;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private Boolean inner;
    private String sqlText;
    private String searchAttribute;
    private String searchOperator;
    private String searchValue;
    private Integer sqlTextLength;
    private String filterExpression;
    private boolean dynamicSql;
    private boolean mergeDynamicSql;
    private String sqlId;
    private Long obDbId;
}
