/*
 * Reads load-balancer instances per obproxy cluster.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyLbInstanceEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObproxyLbInstanceRepository extends JpaRepository<ObproxyLbInstanceEntity, Long> {

    /**
     * All instances of one obproxy cluster, in no set order; empty when it has none.
     */
    List<ObproxyLbInstanceEntity> findByClusterId(Long clusterId);
}
