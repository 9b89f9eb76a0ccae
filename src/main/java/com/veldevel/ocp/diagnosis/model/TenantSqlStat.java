package com.veldevel.ocp.diagnosis.model;

import lombok.Data;

/** A tenant's suspicious, slow, high-risk and new SQL of the range. */
@Data
public class TenantSqlStat {

    /**
     * Each of the four counts is its own tally and reads 0 until set.
     */
    private Long tenantId;
    private String tenantName;
    private int suspiciousSqlCount;
    private int slowSqlCount;
    private int highRiskSqlCount;
    private int newSqlCount;
}
