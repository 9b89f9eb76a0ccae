/*
 * Looks up agent monitor targets by software package ids, by host, or by host together with
 * service type and name.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AgentMonitorTargetRepository extends JpaRepository<AgentMonitorTargetEntity, Long> {

    /**
     * Returns every target whose package id is in the collection; duplicates in the collection
     * make no difference.
     */
    List<AgentMonitorTargetEntity> findBySoftwarePackageIdIn(Collection<Long> softwarePackageIds);

    /**
     * Returns a list, since nothing in the entity makes this triple of columns unique.
     */
    List<AgentMonitorTargetEntity> findByHostIdAndServiceTypeAndServiceName(Long hostId,
            HostServiceType serviceType, String serviceName);

    List<AgentMonitorTargetEntity> findByHostId(Long hostId);
}
