package com.veldevel.ocp.core.metadb.repo.compute;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Finds a VPC by its exact name, or pages through VPCs whose name contains a keyword.
 */
public interface VpcRepository extends JpaRepository<VpcEntity, Long> {

    Optional<VpcEntity> findByName(String name);

    /**
     * Containing wraps the keyword as a LIKE pattern, so "prod" matches "prod-a" and "east-prod".
     */
    Page<VpcEntity> findByNameContaining(String keyword, Pageable pageable);
}
