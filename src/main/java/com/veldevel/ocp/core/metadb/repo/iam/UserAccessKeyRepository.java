/*
 * Looks up access keys by their public key id, by id within one user, and lists a user's keys.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserAccessKeyRepository extends JpaRepository<UserAccessKeyEntity, Long> {

    /**
     * accessKeyId is unique, so at most one row matches.
     */
    Optional<UserAccessKeyEntity> findByAccessKeyId(String accessKeyId);

    /**
     * An id belonging to another user gives an empty result.
     */
    Optional<UserAccessKeyEntity> findByIdAndUserId(Long id, Long userId);

    /**
     * Oldest key first, by ascending id.
     */
    List<UserAccessKeyEntity> findByUserIdOrderByIdAsc(Long userId);
}
