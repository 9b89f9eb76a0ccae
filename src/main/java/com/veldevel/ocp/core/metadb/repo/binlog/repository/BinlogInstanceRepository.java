/*
 * Derived queries on binlog instances: by binlog cluster in id order, one by cluster and name, by
 * server, by served cluster or tenant, and a count per cluster.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repository;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogInstanceEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BinlogInstanceRepository extends JpaRepository<BinlogInstanceEntity, Long> {

    List<BinlogInstanceEntity> findByClusterIdOrderById(Long clusterId);

    /**
     * Returns an Optional, but if two instances of the cluster share the name, Spring Data throws
     * instead of picking one.
     */
    Optional<BinlogInstanceEntity> findByClusterIdAndName(Long clusterId, String name);

    List<BinlogInstanceEntity> findByServerId(Long serverId);

    List<BinlogInstanceEntity> findByObClusterId(Long obClusterId);

    List<BinlogInstanceEntity> findByObTenantId(Long obTenantId);

    int countByClusterId(Long clusterId);
}
