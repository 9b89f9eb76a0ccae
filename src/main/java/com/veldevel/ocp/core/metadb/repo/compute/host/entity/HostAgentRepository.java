/*
 * Loads agent rows for several hosts at once or for one host, and deletes a host's agent rows.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostAgentRepository extends JpaRepository<HostAgentEntity, Long> {

    List<HostAgentEntity> findByHostIdIn(Collection<Long> hostIds);

    /**
     * Sorted by id descending, so the first element is the row inserted last for the host.
     */
    List<HostAgentEntity> findByHostIdOrderByIdDesc(Long hostId);

    void deleteByHostId(Long hostId);
}
