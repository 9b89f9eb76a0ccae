/*
 * JPA mapping of backup_strategy, indexed on clusterId for per-cluster lookups. A row holds the
 * backup mode, the storage config, a status stored by name, and the cron expressions for full and
 * incremental backups.
 */
package com.veldevel.ocp.core.metadb.repo.backup;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.ocp.backup.enums.BackupScheduleStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** The backup strategy of a cluster (tenantId null) or of one tenant. */
@Data
@Entity
@Table(name = "backup_strategy", indexes = @Index(columnList = "clusterId"))
public class BackupStrategyEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private Long clusterId;

    /**
     * Null for the cluster's own strategy; with a null tenant id, findByClusterIdAndTenantId looks
     * for that row through IS NULL.
     */
    private Long tenantId;

    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(16)")
    private BackupMode backupMode;

    /**
     * Id of a BackupStorageConfigEntity row.
     */
    private Long storageConfigId;

    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(16)")
    private BackupScheduleStatus status;

    private OffsetDateTime createTime;

    private String fullBackupCron;
    private String incrementalBackupCron;
    /**
     * The repository's updateLastScheduleTime writes only this column, without loading the row.
     */
    private OffsetDateTime lastScheduleTime;
}
