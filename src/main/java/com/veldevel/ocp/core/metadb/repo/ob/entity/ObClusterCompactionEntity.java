package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.Data;

/**
 * The major compaction of a managed cluster as last collected: COMPACTING while any tenant compacts, the newest
 * frozen version, when the first tenant started its last round and the slowest last finished, and whether any
 * tenant is in error or suspended.
 */
@Data
@Entity
@Table(name = "ob_cluster_compaction")
public class ObClusterCompactionEntity {

    @Id
    private Long obClusterId;

    private String status;

    private Long frozenScn;

    private LocalDateTime startTime;

    private LocalDateTime lastFinishTime;

    private Boolean error;

    private Boolean suspended;

    private OffsetDateTime collectTime;
}
