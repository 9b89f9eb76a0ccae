package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CpuBindCoreServerStateRepository extends JpaRepository<CpuBindCoreServerStateEntity, Long> {
}
