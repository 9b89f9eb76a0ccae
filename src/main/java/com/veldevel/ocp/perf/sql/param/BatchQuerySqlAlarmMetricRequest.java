package com.veldevel.ocp.perf.sql.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/** The tenants to read, and the SQL ids to keep (all when empty). */
@Data
public class BatchQuerySqlAlarmMetricRequest {

    /**
     * Validation rejects a null or empty list.
     */
    @NotEmpty
    private List<Long> tenantIds;
    private List<String> sqlIds;
}
