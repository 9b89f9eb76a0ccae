/*
 * Implements the organization service with no organizations. Every listing, by numeric or external
 * id, returns an immutable empty list. Creation creates nothing. Every call that changes, deletes,
 * or adds or removes users, resources or shares for a named organization throws the
 * NotFoundException built by notFound.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.security.organization.model.Organization;
import com.veldevel.ocp.core.security.organization.model.Resource;
import com.veldevel.ocp.core.security.organization.param.OrganizationParam;
import com.veldevel.ocp.core.security.organization.param.ResourceParam;
import com.veldevel.ocp.core.security.organization.param.ShareResourceParam;

import java.util.List;

/** The oas environment keeps no organizations: lists are empty, an organization named is not found. */
public class EmptyOrganizationServiceImpl implements OrganizationService {

    @Override
    public List<Organization> listOrganizations() {
        return List.of();
    }

    @Override
    public List<Resource> listResourcesByType(Long id, String resourceType) {
        return List.of();
    }

    @Override
    public List<Resource> listResourcesByType(String externalId, String resourceType) {
        return List.of();
    }

    @Override
    public List<Resource> listResources(Long id) {
        return List.of();
    }

    @Override
    public List<Resource> listResources(String externalId) {
        return List.of();
    }

    @Override
    public List<Long> listUsers(Long id) {
        return List.of();
    }

    @Override
    public List<Long> listUsers(String externalId) {
        return List.of();
    }

    /**
     * Empty whatever the params, so callers get no created organizations back, not one per param.
     */
    @Override
    public List<Organization> createOrganizations(List<OrganizationParam> params) {
        return List.of();
    }

    @Override
    public Organization updateOrganization(Long id, OrganizationParam param) {
        // Throws before param is read, so a null param gives the same not-found error.
        throw notFound(id);
    }

    @Override
    public Organization updateOrganization(String externalId, OrganizationParam param) {
        throw notFound(externalId);
    }

    @Override
    public void deleteOrganization(Long id) {
        throw notFound(id);
    }

    @Override
    public void deleteOrganization(String externalId) {
        throw notFound(externalId);
    }

    @Override
    public void addUser(Long id, Long userId) {
        throw notFound(id);
    }

    @Override
    public void addUser(String externalId, Long userId) {
        throw notFound(externalId);
    }

    @Override
    public void removeUser(Long id, Long userId) {
        throw notFound(id);
    }

    @Override
    public void removeUser(String externalId, Long userId) {
        throw notFound(externalId);
    }

    /**
     * This overload takes both an external and a numeric id; the error names only the external id.
     */
    @Override
    public void addResources(String externalId, Long id, List<ResourceParam> resources) {
        throw notFound(externalId);
    }

    @Override
    public void addResources(String externalId, List<ResourceParam> resources) {
        throw notFound(externalId);
    }

    @Override
    public void removeResources(Long id, String resourceType, List<Long> resourceIds) {
        throw notFound(id);
    }

    @Override
    public void removeResources(String externalId, String resourceType, List<Long> resourceIds) {
        throw notFound(externalId);
    }

    /**
     * Unlike its neighbours, sharing has no external-id overload here.
     */
    @Override
    public void shareResources(Long id, ShareResourceParam param) {
        throw notFound(id);
    }

    /**
     * Returns rather than throws, so each caller writes throw notFound(...) and the compiler sees
     * methods with a return type end there. The message is "organization " plus the id's text, for
     * example "organization 42" or "organization null".
     */
    private static NotFoundException notFound(Object id) {
        return new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "organization " + id);
    }
}
