/*
 * Answers permit checks from role grants stored in the metadb. The permit string is split into
 * resource and action, the user's authority names are taken as role names, and the repository
 * tells whether a grant exists for that pair and resource id.
 */
package com.veldevel.ocp.core.security.acl.resourcesupplier;

import com.veldevel.ocp.core.metadb.repo.iam.RolePermissionRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

/** Decides from the metadb which resources the signed-in user may act on. */
@Slf4j
@Component
@RequiredArgsConstructor
public class ResourceSupplierManager {

    private final RolePermissionRepository rolePermissionRepository;

    /** Checks a permit "RESOURCE:ACTION" for the user's roles (its authorities). */
    public boolean isPermitted(Authentication authentication, String permit, Long resourceId) {
        // ORGANIZATION:UPDATE gives ORGANIZATION and UPDATE; a permit with no colon or with two
        // colons fails the length check below.
        String[] parts = permit.split(":");
        if (authentication == null || parts.length != 2) {
            return false;
        }
        List<String> roleNames = authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority)
                .toList();
        // A user without authorities is denied without querying the repository.
        boolean permitted = !roleNames.isEmpty()
                && rolePermissionRepository.existsGrant(roleNames, parts[0], parts[1], resourceId);
        log.debug("Permit {} on {} for {}: {}", permit, resourceId, authentication.getName(), permitted);
        return permitted;
    }
}
