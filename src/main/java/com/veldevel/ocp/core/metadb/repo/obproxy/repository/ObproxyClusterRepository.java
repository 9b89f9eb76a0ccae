/*
 * Stores obproxy clusters and, through JpaSpecificationExecutor, runs filtered queries built at
 * runtime from Specification objects.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObproxyClusterRepository extends JpaRepository<ObproxyClusterEntity, Long>,
        JpaSpecificationExecutor<ObproxyClusterEntity> {

    /**
     * Checks a name against the unique name column.
     */
    boolean existsByName(String name);
}
