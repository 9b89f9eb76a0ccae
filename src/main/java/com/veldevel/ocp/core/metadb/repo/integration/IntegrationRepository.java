/*
 * Pages integrations of one type by a name keyword, and fetches one by type and name or type and
 * id.
 */
package com.veldevel.ocp.core.metadb.repo.integration;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface IntegrationRepository extends JpaRepository<IntegrationEntity, Long> {

    /**
     * Containing makes a LIKE match, so "log" finds "app-log" and "logs".
     */
    Page<IntegrationEntity> findByTypeAndNameContaining(String type, String keyword, Pageable pageable);

    Optional<IntegrationEntity> findByTypeAndName(String type, String name);

    /**
     * Requires the id's row to have this type, so an id of another type gives an empty result.
     */
    Optional<IntegrationEntity> findByTypeAndId(String type, Long id);
}
