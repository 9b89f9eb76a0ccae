/*
 * Finds organizations by external id.
 */
package com.veldevel.ocp.core.metadb.repo.organization;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrganizationRepository extends JpaRepository<OrganizationEntity, Long> {

    /**
     * Empty when no organization has the id; the unique column allows at most one match.
     */
    Optional<OrganizationEntity> findByExternalId(String externalId);
}
