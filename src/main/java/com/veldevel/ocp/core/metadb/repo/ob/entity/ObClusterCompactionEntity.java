/*
 * JPA entity recording one compaction round of a cluster, keyed by the cluster and the round's
 * frozen SCN, with its status, start and last finish times, error and suspended flags, and when it
 * was collected.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.Data;

/**
 * The unique index on obClusterId and frozenScn allows one row per round, which
 * findByObClusterIdAndFrozenScn relies on.
 */
@Data
@Entity
@Table(name = "ob_cluster_compaction_round",
        indexes = @Index(columnList = "obClusterId,frozenScn", unique = true))
public class ObClusterCompactionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long obClusterId;

    private Long frozenScn;

    private String status;

    private LocalDateTime startTime;

    private LocalDateTime lastFinishTime;

    private Boolean error;

    private Boolean suspended;

    private OffsetDateTime collectTime;
}
