package com.veldevel.ocp.core.metadb.repo.integration;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Pages object storage integrations by a name keyword and checks whether a name is taken.
 */
public interface ObjectStorageIntegrationRepository extends JpaRepository<ObjectStorageIntegrationEntity, Long> {

    /**
     * Containing makes a LIKE match on any part of the name.
     */
    Page<ObjectStorageIntegrationEntity> findByNameContaining(String keyword, Pageable pageable);

    boolean existsByName(String name);
}
