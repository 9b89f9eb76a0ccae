/*
 * JPA entity for ob_sql_audit_sample. The collector fills one row per audit entry that failed or
 * ran at least as long as the slow threshold.
 */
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

/** One slow or failed execution. */
@Data
@Entity
@Table(name = "ob_sql_audit_sample", indexes = @Index(columnList = "clusterId,tenantId,requestTime"))
public class SqlAuditSampleEntity {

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
     * Holds the audit's REQUEST_ID as text.
     */
    private String traceId;
    /**
     * Set to FAIL when the return code is not 0, even if the execution was also slow; otherwise
     * SLOW.
     */
    @Column(length = 16)
    private String cause;
    private OffsetDateTime requestTime;
    /**
     * Microseconds, as read from ELAPSED_TIME.
     */
    private long elapsedTime;
    private int retCode;
    private long affectedRows;
    private long returnRows;
    /**
     * The text is cut to 65535 characters before saving, to fit this column.
     */
    @Column(length = 65535)
    private String sqlText;
}
