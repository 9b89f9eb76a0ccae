package com.veldevel.ocp.core.security.organization;

import com.veldevel.ocp.core.security.organization.model.Organization;
import com.veldevel.ocp.core.security.organization.model.Resource;
import com.veldevel.ocp.core.security.organization.param.OrganizationParam;
import com.veldevel.ocp.core.security.organization.param.ResourceParam;
import com.veldevel.ocp.core.security.organization.param.ShareResourceParam;

import java.util.List;

/**
 * Each method exists by id and by external id; an unknown organization raises not found.
 */
public interface OrganizationService {

    List<Organization> listOrganizations();

    List<Resource> listResourcesByType(Long id, String resourceType);

    List<Resource> listResourcesByType(String externalId, String resourceType);

    List<Resource> listResources(Long id);

    List<Resource> listResources(String externalId);

    List<Long> listUsers(Long id);

    List<Long> listUsers(String externalId);

    /**
     * Each external id must be unused; one clash fails the whole batch.
     */
    List<Organization> createOrganizations(List<OrganizationParam> params);

    /**
     * A null external id keeps the current one; the name is always replaced.
     */
    Organization updateOrganization(Long id, OrganizationParam param);

    Organization updateOrganization(String externalId, OrganizationParam param);

    /** Deletes the organization with its resource bindings; its users are left without one. */
    void deleteOrganization(Long id);

    void deleteOrganization(String externalId);

    /** Moves the user into the organization (a user belongs to one organization). */
    void addUser(Long id, Long userId);

    void addUser(String externalId, Long userId);

    /**
     * Only takes the user out when the user is in this organization.
     */
    void removeUser(Long id, Long userId);

    void removeUser(String externalId, Long userId);

    /** Binds the resources to the organization given by its id or, when the id is null, by its external id. */
    void addResources(String externalId, Long id, List<ResourceParam> resources);

    void addResources(String externalId, List<ResourceParam> resources);

    /**
     * Ids not bound to this organization are skipped; other organizations keep their bindings.
     */
    void removeResources(Long id, String resourceType, List<Long> resourceIds);

    void removeResources(String externalId, String resourceType, List<Long> resourceIds);

    /** Binds resources that the source organization holds to the target organizations as well. */
    void shareResources(Long id, ShareResourceParam param);
}
