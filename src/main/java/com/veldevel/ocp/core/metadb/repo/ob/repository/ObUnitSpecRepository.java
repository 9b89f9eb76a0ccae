/*
 * Repository for unit specs, adding Specification-based filtering to the standard CRUD and paging.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObUnitSpecRepository extends JpaRepository<ObUnitSpecEntity, Long>,
        JpaSpecificationExecutor<ObUnitSpecEntity> {
}
