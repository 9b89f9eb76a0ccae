/*
 * Repository for the per-cluster JVM dependency service rows; findByObClusterId relies on
 * obClusterId being unique.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterJvmDepsServiceEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObClusterJvmDepsServiceRepository extends JpaRepository<ObClusterJvmDepsServiceEntity, Long> {

    Optional<ObClusterJvmDepsServiceEntity> findByObClusterId(Long obClusterId);
}
