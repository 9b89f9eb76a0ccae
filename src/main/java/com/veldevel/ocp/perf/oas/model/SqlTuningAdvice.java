package com.veldevel.ocp.perf.oas.model;

import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;

import lombok.Data;

/** An advice on a SQL of the range, with the tenant and the SQL it is for. */
@Data
public class SqlTuningAdvice {

    private Long tenantId;
    private String sqlId;
    private String dbName;
    private String sqlText;
    /**
     * Executions of the SQL in the range, copied from its summary.
     */
    private long executions;
    private AdviceType type;
    private String description;
    private String suggestion;
}
