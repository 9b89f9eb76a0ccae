/*
 * Spring Data repository for transaction snapshots; its query is derived from the method name.
 */
package com.veldevel.ocp.perf.sql.diag.monitordb.repository;

import com.veldevel.ocp.perf.sql.diag.entity.TransactionSnapshotEntity;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TransactionSnapshotRepository extends JpaRepository<TransactionSnapshotEntity, Long> {

    /**
     * Returns the snapshots of one tenant whose collectTime lies between start and end, both ends
     * included, newest first.
     */
    List<TransactionSnapshotEntity> findByClusterIdAndTenantIdAndCollectTimeBetweenOrderByCollectTimeDesc(
            Long clusterId, Long tenantId, OffsetDateTime start, OffsetDateTime end);
}
