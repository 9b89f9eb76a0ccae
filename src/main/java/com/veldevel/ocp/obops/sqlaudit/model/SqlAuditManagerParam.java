/*
 * Requested SQL-audit settings. The flag and a retention of at least one day are required, tenants
 * are optional, and the slow-SQL threshold in milliseconds is non-negative.
 */
package com.veldevel.ocp.obops.sqlaudit.model;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
public class SqlAuditManagerParam {

    @NotNull
    private Boolean enabled;

    private List<String> tenantNames;

    @NotNull
    @Min(1)
    private Integer retentionDays;

    @Min(0)
    private Long slowSqlThresholdMillis;
}
