/*
 * Looks up stored objects by bucket and name.
 */
package com.veldevel.ocp.core.metadb.repo.objectstorage;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObjectStorageObjectRepository extends JpaRepository<ObjectStorageObjectEntity, Long> {

    /**
     * At most one match, since bucket and name together are unique.
     */
    Optional<ObjectStorageObjectEntity> findByBucketNameAndName(String bucketName, String name);

    /**
     * True while any object row still names the bucket.
     */
    boolean existsByBucketName(String bucketName);
}
