/*
 * JPA entity for ob_sql_text. The unique constraint allows one text per cluster, tenant and SQL
 * id, and the collector saves a row only when none exists yet.
 */
package com.veldevel.ocp.perf.sql.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;

import lombok.Data;

/** A SQL's text as first seen; digest: of the text with its literals taken out. */
@Data
@Entity
@Table(name = "ob_sql_text", uniqueConstraints = @UniqueConstraint(columnNames = {"clusterId", "tenantId", "sqlId"}))
public class SqlTextEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long clusterId;
    private Long tenantId;
    @Column(length = 64)
    private String sqlId;
    private String dbName;
    // The text is cut to 65535 characters before saving.
    @Column(length = 65535)
    private String sqlText;
    // Holds 32 lowercase hex characters of an MD5 hash, well within this length.
    @Column(length = 64)
    private String digest;
    // The request time of the first execution collected for this SQL.
    private OffsetDateTime firstSeen;
    @Column(length = 32)
    private String statementType;
}
