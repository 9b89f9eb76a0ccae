package com.veldevel.ocp.core.metadb.repo.backup;

import com.veldevel.ocp.backup.enums.ObDataType;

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

/** A secondary backup task: a copy of a data backup set (DATA) or of archived logs (LOG) to a second storage. */
@Data
@Entity
@Table(name = "backup_secondary_task")
public class BackupSecondaryTaskEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored by constant name in varchar(8), so a data type name longer than 8 characters will not
     * fit.
     */
    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(8)")
    private ObDataType dataType;

    private Long clusterId;

    /**
     * Matched by substring in the repository search.
     */
    private String clusterName;

    private Long tenantId;

    private Long backupSetId;

    /**
     * A plain string rather than an enum, so no value is rejected on write.
     */
    private String status;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;
}
