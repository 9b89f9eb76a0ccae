/*
 * Reads the binlog parameters of a cluster in three ways: only the cluster-level rows, only one
 * instance's rows, or every row.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repository;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogParameterEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BinlogParameterRepository extends JpaRepository<BinlogParameterEntity, Long> {

    /** The cluster-level parameters. */
    List<BinlogParameterEntity> findByClusterIdAndInstanceNameIsNull(Long clusterId);

    List<BinlogParameterEntity> findByClusterIdAndInstanceName(Long clusterId, String instanceName);

    /**
     * Returns cluster-level and instance rows together, with no filter on instanceName.
     */
    List<BinlogParameterEntity> findByClusterId(Long clusterId);
}
