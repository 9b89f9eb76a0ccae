/*
 * Repository finding an arbitration service by its unique host or by a cluster it serves.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObArbitrationServiceEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ObArbitrationServiceRepository extends JpaRepository<ObArbitrationServiceEntity, Long> {

    Optional<ObArbitrationServiceEntity> findByHostId(Long hostId);

    /**
     * Uses JPQL "member of" against the clusterIds collection; if more than one service lists the
     * cluster, the single-result Optional lookup fails.
     */
    @Query("select a from ObArbitrationServiceEntity a where :clusterId member of a.clusterIds")
    Optional<ObArbitrationServiceEntity> findByClusterId(Long clusterId);
}
