/*
 * Looks up buckets by their unique name.
 */
package com.veldevel.ocp.core.metadb.repo.objectstorage;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObjectBucketRepository extends JpaRepository<ObjectBucketEntity, Long> {

    /**
     * Empty when no bucket has the name; the unique column keeps a match to one row.
     */
    Optional<ObjectBucketEntity> findByName(String name);

    boolean existsByName(String name);
}
