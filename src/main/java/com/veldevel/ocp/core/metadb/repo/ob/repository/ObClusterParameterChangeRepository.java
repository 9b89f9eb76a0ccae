/*
 * Repository paging a cluster's parameter change log, where clusterId is the only required filter
 * of search.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterParameterChangeEntity;

import java.time.OffsetDateTime;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * In search, each optional filter is an "IS NULL OR" test, so a null argument drops that
 * condition. For example, with null times and name but operator "admin", search returns every
 * change admin made in the cluster, paged and sorted as the Pageable says.
 */
public interface ObClusterParameterChangeRepository extends JpaRepository<ObClusterParameterChangeEntity, Long> {

    /** The cluster's changes in the time range, of the name and by the operator; each filter if given. */
    @Query("SELECT c FROM ObClusterParameterChangeEntity c WHERE c.clusterId = :clusterId AND (:startTime IS NULL "
            + "OR c.changeTime >= :startTime) AND (:endTime IS NULL OR c.changeTime <= :endTime) AND (:name IS NULL "
            + "OR c.name = :name) AND (:operator IS NULL OR c.operator = :operator)")
    Page<ObClusterParameterChangeEntity> search(Long clusterId, OffsetDateTime startTime, OffsetDateTime endTime,
            String name, String operator, Pageable pageable);
}
