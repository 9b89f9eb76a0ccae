package com.veldevel.ocp.perf.sql.param;

import com.veldevel.ocp.perf.sql.model.RequestingSqlText;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/** What a SQL list asks for; a null tenant takes the cluster's tenants. */
@Data
@Builder(builderClassName = "Builder")
public class QueryTopSqlParam {

    private Long clusterId;
    private Long tenantId;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private Long serverId;
    private String sqlText;
    private Long limit;
    /**
     * Null unless set, because it has no builder default.
     */
    private RequestingSqlText requestingSqlText;
    /** Comparisons of summary attributes joined by and: "executions > 1 and avgElapsedTime >= 100". */
    private String filterExpression;
    private List<String> customColumns;
    private boolean dynamicSql;
    /** SQLs of the same digest (literals aside) are summed as one. */
    private boolean mergeDynamicSql;
    private Integer sqlTextLength;
    /** Whether the platform's own SQL (user root of sys) is kept; null keeps all. */
    private Boolean inner;
    /**
     * Builder.Default keeps true when the builder leaves the field unset; without it the builder
     * would give null.
     */
    @lombok.Builder.Default
    private Boolean returnSystemSql = true;
    /**
     * Builder.Default keeps true when unset; without it the builder would give false.
     */
    @lombok.Builder.Default
    private boolean parseStatement = true;
    /**
     * A single comparison, apart from filterExpression.
     */
    private Search search;

    /** One comparison: attribute, operator, value. */
    @Data
    @lombok.Builder
    public static class Search {
        private String attribute;
        private String operator;
        private String value;
    }
}
