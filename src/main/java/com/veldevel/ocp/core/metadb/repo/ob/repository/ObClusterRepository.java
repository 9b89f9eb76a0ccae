package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObClusterRepository extends JpaRepository<ObClusterEntity, Long>,
        JpaSpecificationExecutor<ObClusterEntity> {

    Optional<ObClusterEntity> findByName(String name);
}
