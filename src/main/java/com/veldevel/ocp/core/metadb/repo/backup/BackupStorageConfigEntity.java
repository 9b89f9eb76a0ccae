/*
 * JPA mapping of backup_storage_config. A row ties a cluster to a storage type, a log storage mode
 * and a storages text. Both enums are stored by name in varchar(16).
 */
package com.veldevel.ocp.core.metadb.repo.backup;

import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.LogStorageMode;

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

/** The storage config of a backup strategy; storageId in requests names such a row. */
@Data
@Entity
@Table(name = "backup_storage_config")
public class BackupStorageConfigEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Nullable; the repository's search filters on it only when a cluster id is passed.
     */
    private Long clusterId;

    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(16)")
    private BackupStorageType storageType;

    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(16)")
    private LogStorageMode logStorageMode;

    /**
     * A text column, so the storages value has no varchar bound.
     */
    @Column(columnDefinition = "text")
    private String storages;

    private OffsetDateTime createTime;
}
