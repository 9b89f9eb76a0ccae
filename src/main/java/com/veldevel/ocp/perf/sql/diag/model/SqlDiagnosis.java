package com.veldevel.ocp.perf.sql.diag.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** What a SQL was found to do: type SLOW, FAILED or LARGE_RESULT, with what was measured and what to do. */
@Data
@AllArgsConstructor
public class SqlDiagnosis {

    private String sqlId;

    private String type;

    private String description;

    private String advice;
}
