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
 * A major compaction round of a managed cluster (one row per frozen version), as last collected: COMPACTING while
 * a tenant of that version compacts, when its first tenant started and (once IDLE) its last finished, and whether
 * any tenant is in error or suspended.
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
