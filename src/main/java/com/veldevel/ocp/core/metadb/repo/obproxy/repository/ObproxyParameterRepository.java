/*
 * Reads the parameters of an obproxy cluster.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObproxyParameterRepository extends JpaRepository<ObproxyParameterEntity, Long> {

    /**
     * All parameter rows of one cluster, in no set order; empty when it has none.
     */
    List<ObproxyParameterEntity> findByClusterId(Long clusterId);
}
