package com.veldevel.ocp.backup.internal.helper;

import com.veldevel.ocp.core.security.acl.resourcesupplier.ResourceSupplierManager;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Checks the signed-in user's permits ("RESOURCE:ACTION") on the clusters, tenants and hosts a backup request
 * names, as hasPermit of @PreAuthorize does (ResourceSupplierManager), for endpoints whose ids are in the body.
 */
@Component
public class BackupAuthorizationHelper {

    @Autowired
    private ResourceSupplierManager resourceSupplierManager;

    /** Refuses, as a failed @PreAuthorize does, unless the user holds the permit on the resource. */
    public void checkResourcesAccessible(Long resourceId, String permission) {
        checkResourcesAccessible(Collections.singletonList(resourceId), permission);
    }

    /** Refuses unless the user holds the permit on each of the resources. */
    public void checkResourcesAccessible(List<Long> resourceIds, String permission) {
        for (Long id : resourceIds) {
            if (!isResourceAccessible(id, permission)) {
                throw new AccessDeniedException("Access Denied");
            }
        }
    }

    /** The resources whose id the user holds the permit on. */
    public <T> List<T> getAccessibleResources(String permission, List<T> resources, Function<T, Long> idGetter) {
        return resources.stream().filter(r -> isResourceAccessible(idGetter.apply(r), permission)).toList();
    }

    /** Whether the user holds the permit on the resource. */
    public boolean isResourceAccessible(Long id, String permission) {
        return resourceSupplierManager.isPermitted(SecurityContextHolder.getContext().getAuthentication(),
                permission, id);
    }
}
