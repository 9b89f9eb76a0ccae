/*
 * SQL audit settings for one cluster, keyed by cluster id: enabled flag, retention days, slow SQL
 * threshold in milliseconds and a list of tenant names.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Data
@Entity
@Table(name = "ob_cluster_sql_audit_config")
public class ObClusterSqlAuditConfigEntity {

    @Id
    private Long obClusterId;

    private Boolean enabled;

    /**
     * Stored as a single JSON column through Hibernate's JSON type rather than in a side table.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    private List<String> tenantNames;

    private Integer retentionDays;

    private Long slowSqlThresholdMillis;

    private OffsetDateTime updateTime;
}
