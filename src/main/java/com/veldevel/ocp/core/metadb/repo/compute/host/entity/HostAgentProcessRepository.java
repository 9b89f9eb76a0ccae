/*
 * Reads a host's agent processes as a list or a page, fetches one process only if it belongs to
 * the given host, and deletes all processes of a host.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface HostAgentProcessRepository extends JpaRepository<HostAgentProcessEntity, Long> {

    List<HostAgentProcessEntity> findByHostId(Long hostId);

    /**
     * Same filter as the list overload; the Pageable sets page, size and sort.
     */
    Page<HostAgentProcessEntity> findByHostId(Long hostId, Pageable pageable);

    /**
     * An id that belongs to another host gives an empty result, which keeps lookups scoped to the
     * host.
     */
    Optional<HostAgentProcessEntity> findByIdAndHostId(Long id, Long hostId);

    /**
     * A derived delete, so it needs a surrounding transaction.
     */
    void deleteByHostId(Long hostId);
}
