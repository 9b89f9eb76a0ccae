package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObClusterCompactionRepository extends JpaRepository<ObClusterCompactionEntity, Long> {
}
