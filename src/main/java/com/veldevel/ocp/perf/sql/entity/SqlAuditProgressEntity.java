/*
 * JPA entity for ob_sql_audit_progress, one row per server of a cluster, kept by the audit
 * collector.
 */
package com.veldevel.ocp.perf.sql.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** How far the SQL audit of a server was collected. */
@Data
@Entity
@Table(name = "ob_sql_audit_progress")
public class SqlAuditProgressEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long clusterId;
    private String serverIp;
    private Integer serverPort;
    /**
     * Highest REQUEST_ID read so far. The next read asks only for larger ids, and a new server
     * starts at 0.
     */
    private Long lastRequestId;
    private OffsetDateTime lastCollectTime;
    /**
     * Set on every progress of the cluster after each rollup.
     */
    private OffsetDateTime lastRollupTime;
}
