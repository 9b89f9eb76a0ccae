/*
 * Finds the CPU bindings of one cluster for a resource type, which is compared as an exact string.
 */
package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CpuBindCoreConfigRepository extends JpaRepository<CpuBindCoreConfigEntity, Long> {

    List<CpuBindCoreConfigEntity> findByObClusterIdAndResourceType(Long obClusterId, String resourceType);
}
