/*
 * Lists the servers of one binlog cluster in ascending id order.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repository;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BinlogServerRepository extends JpaRepository<BinlogServerEntity, Long> {

    List<BinlogServerEntity> findByClusterIdOrderById(Long clusterId);
}
