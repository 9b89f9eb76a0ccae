/*
 * Registers meta for an object whose content this server does not write. It checks that the bucket
 * exists, then creates or overwrites the object's record in the metadb, and returns it as meta
 * through the proxy's shared converter.
 */
package com.veldevel.ocp.storage.object;

import com.veldevel.ocp.core.metadb.repo.objectstorage.ObjectStorageObjectEntity;
import com.veldevel.ocp.core.metadb.repo.objectstorage.ObjectStorageObjectRepository;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Objects of the local store that are kept elsewhere. */
@Service
@RequiredArgsConstructor
public class LocalObjectStorageService {

    private final ObjectBucketService objectBucketService;
    private final ObjectStorageObjectRepository objectRepository;

    /** Records the external object in an existing bucket, replacing a record of that name. */
    @Transactional
    public ObjectStorageMeta putExternalObject(String bucketName, String fileName, Long size, String sha1,
            String sha256) {
        // Called only so that a missing bucket throws NotFoundException; the returned bucket is
        // discarded.
        objectBucketService.getBucket(bucketName, null);
        ObjectStorageObjectEntity entity = objectRepository.findByBucketNameAndName(bucketName, fileName)
                .orElseGet(ObjectStorageObjectEntity::new);
        entity.setBucketName(bucketName);
        entity.setName(fileName);
        entity.setSize(size);
        entity.setSha1(sha1);
        entity.setSha256(sha256);
        // A replaced record loses any earlier content type, becomes external, and its create time
        // moves to now.
        entity.setContentType(null);
        entity.setExternal(true);
        entity.setCreateTime(OffsetDateTime.now());
        return ObjectStorageServiceProxy.toMeta(objectRepository.save(entity));
    }
}
