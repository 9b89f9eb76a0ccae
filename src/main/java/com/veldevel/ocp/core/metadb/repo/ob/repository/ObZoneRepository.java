/*
 * Loads zone rows of the metadata store through a Spring Data JPA repository.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObZoneRepository extends JpaRepository<ObZoneEntity, Long> {

    /**
     * Zones of one cluster, sorted by name ascending; an empty list when the cluster has none.
     */
    List<ObZoneEntity> findByObClusterIdOrderByName(Long obClusterId);
}
