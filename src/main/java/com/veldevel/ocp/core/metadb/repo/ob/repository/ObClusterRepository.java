/*
 * Repository for clusters with lookup by unique name, Specification queries and a compare-and-set
 * status change.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * updateStatus returns 1 when the cluster was still in from and 0 when the id is missing or the
 * status had already changed. As a bulk JPQL update, it leaves already loaded entities holding the
 * old status.
 */
public interface ObClusterRepository extends JpaRepository<ObClusterEntity, Long>,
        JpaSpecificationExecutor<ObClusterEntity> {

    Optional<ObClusterEntity> findByName(String name);

    /** Moves the cluster from one status to another, unless something (a task) has changed it meanwhile. */
    @Modifying
    @Transactional
    @Query("UPDATE ObClusterEntity c SET c.status = :to, c.updateTime = CURRENT_TIMESTAMP WHERE c.id = :id "
            + "AND c.status = :from")
    int updateStatus(Long id, ObClusterStatus from, ObClusterStatus to);
}
