/*
 * Lists obproxy servers by cluster, in id order.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ObproxyServerRepository extends JpaRepository<ObproxyServerEntity, Long> {

    /**
     * Servers of one cluster sorted by id ascending.
     */
    List<ObproxyServerEntity> findByClusterIdOrderById(Long clusterId);

    /**
     * Servers of several clusters in one query, mixed and sorted only by id, not grouped by
     * cluster; for a single id it gives the same rows as findByClusterIdOrderById.
     */
    @Query("SELECT s FROM ObproxyServerEntity s WHERE s.clusterId IN :clusterIds ORDER BY s.id")
    List<ObproxyServerEntity> findAllByClusterIds(@Param("clusterIds") List<Long> clusterIds);
}
