/*
 * Looks up a region by its name, along with the inherited CRUD methods.
 */
package com.veldevel.ocp.core.metadb.repo.compute;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RegionRepository extends JpaRepository<RegionEntity, Long> {

    Optional<RegionEntity> findByName(String name);
}
