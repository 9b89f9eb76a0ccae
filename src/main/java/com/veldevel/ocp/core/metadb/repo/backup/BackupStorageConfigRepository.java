/*
 * Searches storage configs by an optional cluster and an optional storage type. A null argument
 * drops its filter, so search(null, null) returns every row and search(3, null) returns the rows
 * of cluster 3.
 */
package com.veldevel.ocp.core.metadb.repo.backup;

import com.veldevel.backup.core.enums.BackupStorageType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface BackupStorageConfigRepository extends JpaRepository<BackupStorageConfigEntity, Long> {

    @Query("select c from BackupStorageConfigEntity c where (:clusterId is null or c.clusterId = :clusterId)"
            + " and (:storageType is null or c.storageType = :storageType)")
    List<BackupStorageConfigEntity> search(Long clusterId, BackupStorageType storageType);
}
