package com.veldevel.ocp.core.metadb.repo.compute;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HostTypeRepository extends JpaRepository<HostTypeEntity, Long> {

    /**
     * Empty when no type has the name.
     */
    Optional<HostTypeEntity> findByName(String name);
}
