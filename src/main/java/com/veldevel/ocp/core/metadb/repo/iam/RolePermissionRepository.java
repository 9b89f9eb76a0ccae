/*
 * Answers, in one count query, whether any of a user's role names carries a permission row that
 * covers a resource type, action and optional resource id.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * For example, a row with resourceType "*", action "READ" and resourceId null lets READ through on
 * any type and id; a row with resourceId 7 matches when the id asked is 7 or null.
 */
public interface RolePermissionRepository extends JpaRepository<RolePermissionEntity, Long> {

    /** Tells whether one of the roles grants the action on the resource type. */
    @Query("select count(p) > 0 from RolePermissionEntity p, RoleEntity r where p.roleId = r.id"
            + " and r.name in :roleNames and p.resourceType in (:resourceType, '*') and p.action in (:action, '*')"
            + " and (:resourceId is null or p.resourceId is null or p.resourceId = :resourceId)")
    boolean existsGrant(@Param("roleNames") Collection<String> roleNames,
            @Param("resourceType") String resourceType, @Param("action") String action,
            @Param("resourceId") Long resourceId);
}
