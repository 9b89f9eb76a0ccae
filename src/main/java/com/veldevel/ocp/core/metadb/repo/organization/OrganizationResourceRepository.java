/*
 * Lists, finds and removes organization bindings.
 */
package com.veldevel.ocp.core.metadb.repo.organization;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrganizationResourceRepository extends JpaRepository<OrganizationResourceEntity, Long> {

    /**
     * Sorted by type, then by id within a type: for example type A id 3, type A id 7, type B id 2.
     */
    List<OrganizationResourceEntity> findByOrganizationIdOrderByResourceTypeAscResourceIdAsc(Long organizationId);

    List<OrganizationResourceEntity> findByOrganizationIdAndResourceTypeOrderByResourceIdAsc(Long organizationId,
            String resourceType);

    /**
     * Every organization binding of one resource; the index on type and id serves this query.
     */
    List<OrganizationResourceEntity> findByResourceTypeAndResourceId(String resourceType, Long resourceId);

    /**
     * Derived deletes load matching rows and remove them one by one, so the caller needs a running
     * transaction.
     */
    void deleteByOrganizationIdAndResourceTypeAndResourceIdIn(Long organizationId, String resourceType,
            Collection<Long> resourceIds);

    /**
     * Removes every binding of the organization, under the same transaction rule.
     */
    void deleteByOrganizationId(Long organizationId);
}
