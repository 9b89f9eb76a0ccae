/*
 * Paged search of secondary backup tasks of one data type.
 */
package com.veldevel.ocp.core.metadb.repo.backup;

import com.veldevel.ocp.backup.enums.ObDataType;

import java.time.OffsetDateTime;
import java.util.Collection;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface BackupSecondaryTaskRepository extends JpaRepository<BackupSecondaryTaskEntity, Long> {

    /**
     * Only dataType is required. A null parameter makes its clause true, so search(DATA, 5, null,
     * null, null, null, null, null, page) matches DATA tasks of cluster 5 only. Both time bounds
     * apply to startTime and include the bound itself, nameLike matches any substring of
     * clusterName, and statuses limits the result to the listed statuses.
     */
    @Query("select t from BackupSecondaryTaskEntity t where t.dataType = :dataType"
            + " and (:clusterId is null or t.clusterId = :clusterId) and (:tenantId is null or t.tenantId = :tenantId)"
            + " and (:backupSetId is null or t.backupSetId = :backupSetId)"
            + " and (:startTime is null or t.startTime >= :startTime) and (:endTime is null or t.startTime <= :endTime)"
            + " and (:nameLike is null or t.clusterName like concat('%', :nameLike, '%'))"
            + " and (:statuses is null or t.status in :statuses)")
    Page<BackupSecondaryTaskEntity> search(ObDataType dataType, Long clusterId, Long tenantId, Long backupSetId,
            OffsetDateTime startTime, OffsetDateTime endTime, String nameLike, Collection<String> statuses,
            Pageable pageable);
}
