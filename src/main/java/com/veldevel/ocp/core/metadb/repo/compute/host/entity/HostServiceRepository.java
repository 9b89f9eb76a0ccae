/*
 * Looks up host-service links by host ids or service types, or by one service's type and name, and
 * tells whether a host has any service.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostServiceRepository extends JpaRepository<HostServiceEntity, Long> {

    List<HostServiceEntity> findByHostIdIn(Collection<Long> hostIds);

    /**
     * True if the host has at least one service row.
     */
    boolean existsByHostId(Long hostId);

    List<HostServiceEntity> findByServiceTypeIn(Collection<HostServiceType> serviceTypes);

    /**
     * Returns every host that runs the named service of this type.
     */
    List<HostServiceEntity> findByServiceTypeAndServiceName(HostServiceType serviceType, String serviceName);
}
