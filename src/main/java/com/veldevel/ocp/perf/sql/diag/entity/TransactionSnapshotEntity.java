/*
 * JPA entity for one row of ob_transaction_snapshot: an open transaction of a tenant as seen at
 * one collection.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A transaction seen open when the transaction statistics were collected. */
@Data
@Entity
@Table(name = "ob_transaction_snapshot", indexes = @Index(columnList = "clusterId,tenantId,collectTime"))
public class TransactionSnapshotEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long clusterId;
    private Long tenantId;
    /**
     * When the snapshot was taken, while startTime is when the transaction began. The table index
     * on cluster, tenant and this time serves lookups by collection range.
     */
    private OffsetDateTime collectTime;
    private String transHash;
    private Long sessionId;
    private OffsetDateTime startTime;
    private String lastStatement;
}
