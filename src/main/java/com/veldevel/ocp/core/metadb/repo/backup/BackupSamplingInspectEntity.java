/*
 * JPA mapping of backup_sampling_inspect. Each row holds the cluster restored into, the backup
 * objects as text, a schedule status stored by name, and the time the drill last started.
 */
package com.veldevel.ocp.core.metadb.repo.backup;

import com.veldevel.ocp.backup.enums.BackupScheduleStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A restore drill: the backup objects whose backups are restored into the restore cluster when it starts. */
@Data
@Entity
@Table(name = "backup_sampling_inspect")
public class BackupSamplingInspectEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required, so a row cannot be saved without a restore cluster.
     */
    @Column(nullable = false)
    private Long restoreClusterId;

    /**
     * A text column, so the list of backup objects has no varchar bound.
     */
    @Column(columnDefinition = "text")
    private String backupObjects;

    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(16)")
    private BackupScheduleStatus status;

    private OffsetDateTime lastStartTime;

    private OffsetDateTime createTime;
}
