/*
 * A cluster's stored SQL-audit settings, copied from the metadb entity, with the time they were
 * last updated.
 */
package com.veldevel.ocp.obops.sqlaudit.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class SqlAuditConfigInfo {

    private Long obClusterId;

    private Boolean enabled;

    private List<String> tenantNames;

    private Integer retentionDays;

    private Long slowSqlThresholdMillis;

    private OffsetDateTime updateTime;
}
