/*
 * Spring Data JPA access to SSO integration rows; findByName derives its query from the unique
 * name column.
 */
package com.veldevel.ocp.security.repository;

import com.veldevel.ocp.security.entity.SsoIntegrationEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SsoIntegrationRepository extends JpaRepository<SsoIntegrationEntity, Long> {

    Optional<SsoIntegrationEntity> findByName(String name);
}
