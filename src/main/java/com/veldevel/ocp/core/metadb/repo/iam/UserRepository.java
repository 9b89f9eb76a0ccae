/*
 * Finds a user by unique username or lists an organization's users in id order.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<UserEntity, Long> {

    Optional<UserEntity> findByUsername(String username);

    /**
     * Ascending by id, so the oldest user comes first.
     */
    List<UserEntity> findByOrganizationIdOrderById(Long organizationId);
}
