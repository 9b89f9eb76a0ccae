package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AgentMonitorTargetRepository extends JpaRepository<AgentMonitorTargetEntity, Long> {

    List<AgentMonitorTargetEntity> findBySoftwarePackageIdIn(Collection<Long> softwarePackageIds);
}
