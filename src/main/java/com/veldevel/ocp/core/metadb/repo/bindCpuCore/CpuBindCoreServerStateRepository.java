/*
 * Loads the server states of several bindings with one IN query on configId.
 */
package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CpuBindCoreServerStateRepository extends JpaRepository<CpuBindCoreServerStateEntity, Long> {

    List<CpuBindCoreServerStateEntity> findByConfigIdIn(Collection<Long> configIds);
}
