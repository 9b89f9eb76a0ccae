/*
 * Checks whether a binlog cluster name is taken, and pages clusters whose status is in a given
 * set.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repository;

import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;

import java.util.Collection;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface BinlogClusterRepository extends JpaRepository<BinlogClusterEntity, Long> {

    boolean existsByName(String name);

    /**
     * Statuses are matched with IN; the Pageable sets the page, its size and the sort.
     */
    Page<BinlogClusterEntity> findByStatusIn(Collection<BinlogClusterStatus> statuses, Pageable pageable);
}
