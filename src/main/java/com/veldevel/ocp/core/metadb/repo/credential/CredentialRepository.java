/*
 * Reads credentials, always scoped to a user except in one lookup, finds the credential for an
 * account by type, cluster, tenant and username, and pages a user's credentials by type and
 * keyword.
 */
package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CredentialRepository extends JpaRepository<CredentialEntity, Long> {

    /**
     * An id that belongs to another user gives an empty result.
     */
    Optional<CredentialEntity> findByIdAndUserId(Long id, Long userId);

    List<CredentialEntity> findByUserId(Long userId);

    /**
     * Lets callers check the user-and-name unique constraint before an insert fails on it.
     */
    boolean existsByUserIdAndName(Long userId, String name);

    /**
     * Does not filter by user and sorts by id descending, so among several matches the one saved
     * last wins, whoever owns it.
     */
    Optional<CredentialEntity> findFirstByTargetTypeAndClusterNameAndTenantNameAndUsernameOrderByIdDesc(
            AccessTargetType targetType, String clusterName, String tenantName, String username);

    /**
     * Filters by user as well; with no ordering, the database decides which row comes first among
     * several matches.
     */
    Optional<CredentialEntity> findFirstByUserIdAndTargetTypeAndClusterNameAndTenantNameAndUsername(Long userId,
            AccessTargetType targetType, String clusterName, String tenantName, String username);

    /** The user's credentials of the type with the keyword in a shown text column (null: any). */
    @Query("SELECT c FROM CredentialEntity c WHERE c.userId = :userId"
            + " AND (:type IS NULL OR c.targetType = :type) AND (:keyword IS NULL"
            + " OR c.name LIKE CONCAT('%', :keyword, '%') OR c.description LIKE CONCAT('%', :keyword, '%')"
            + " OR c.username LIKE CONCAT('%', :keyword, '%') OR c.clusterName LIKE CONCAT('%', :keyword, '%')"
            + " OR c.tenantName LIKE CONCAT('%', :keyword, '%') OR c.targets LIKE CONCAT('%', :keyword, '%'))")
    Page<CredentialEntity> search(@Param("userId") Long userId, @Param("type") AccessTargetType type,
            @Param("keyword") String keyword, Pageable pageable);
}
