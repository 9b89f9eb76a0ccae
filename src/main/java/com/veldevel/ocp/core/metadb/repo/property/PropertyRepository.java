/*
 * Reads settings by key.
 */
package com.veldevel.ocp.core.metadb.repo.property;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PropertyRepository extends JpaRepository<PropertyEntity, Long> {

    /**
     * At most one row, as the key is unique; empty when unset.
     */
    Optional<PropertyEntity> findByKey(String key);
}
