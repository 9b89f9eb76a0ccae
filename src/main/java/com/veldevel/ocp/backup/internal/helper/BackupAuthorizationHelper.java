/*
 * Asks the resource supplier manager, for the authentication held in the current security context,
 * whether a permission applies to a resource id. The single-id and list checks throw Spring's
 * AccessDeniedException on the first refused id. The filtering form instead keeps only permitted
 * items, reading each item's id through the supplied function.
 */
package com.veldevel.ocp.backup.internal.helper;

import com.veldevel.ocp.core.security.acl.resourcesupplier.ResourceSupplierManager;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/** Checks the user's permits ("RESOURCE:ACTION") on the resources a backup request names. */
@Component
public class BackupAuthorizationHelper {

    /**
     * Decides each permission question; this class adds no rules of its own.
     */
    @Autowired
    private ResourceSupplierManager resourceSupplierManager;

    public void checkResourcesAccessible(Long resourceId, String permission) {
        checkResourcesAccessible(Collections.singletonList(resourceId), permission);
    }

    /** Refuses unless the user holds the permit on each resource. */
    public void checkResourcesAccessible(List<Long> resourceIds, String permission) {
        // An empty list passes with no call made, and the first refusal stops the loop.
        for (Long id : resourceIds) {
            if (!isResourceAccessible(id, permission)) {
                throw new AccessDeniedException("Access Denied");
            }
        }
    }

    public <T> List<T> getAccessibleResources(String permission, List<T> resources, Function<T, Long> idGetter) {
        // Input order is kept, and Stream.toList returns an unmodifiable list.
        return resources.stream().filter(r -> isResourceAccessible(idGetter.apply(r), permission)).toList();
    }

    public boolean isResourceAccessible(Long id, String permission) {
        // The authentication is read from SecurityContextHolder on every call, so the answer
        // belongs to the calling thread's user.
        return resourceSupplierManager.isPermitted(SecurityContextHolder.getContext().getAuthentication(),
                permission, id);
    }
}
