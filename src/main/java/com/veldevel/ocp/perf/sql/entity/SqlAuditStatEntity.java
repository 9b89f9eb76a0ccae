package com.veldevel.ocp.perf.sql.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** The executions of a SQL (and plan) on a server in one period (60 s, or 3600 s once rolled up); times in microseconds. */
@Data
@Entity
@Table(name = "ob_sql_audit_stat", indexes = @Index(columnList = "clusterId,tenantId,beginTime"))
public class SqlAuditStatEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long clusterId;
    private Long tenantId;
    private Long serverId;
    @Column(length = 64)
    private String sqlId;
    private String dbName;
    private String userName;
    /**
     * 0 when the audit row had no plan id.
     */
    private Long planId;
    private OffsetDateTime beginTime;
    /**
     * 60 for a minute row, 3600 once rolled up; beginTime is the start of that period.
     */
    private int period;
    private long executions;
    private long failCount;
    private long elapsedTotal;
    private long elapsedMax;
    private long affectedRows;
    private long returnRows;
}
