/*
 * Keeps bucket rows in the metadb through the bucket repository, and asks the object repository
 * before any deletion. Update, get and delete first look the bucket up by name through find,
 * failing with NotFoundException; create fails instead when the name is taken. Every result is
 * copied into the ObjectStorageBucket model by toBucket.
 */
package com.veldevel.ocp.storage.object;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.objectstorage.ObjectBucketEntity;
import com.veldevel.ocp.core.metadb.repo.objectstorage.ObjectBucketRepository;
import com.veldevel.ocp.core.metadb.repo.objectstorage.ObjectStorageObjectRepository;
import com.veldevel.ocp.storage.object.model.CreateBucketRequest;
import com.veldevel.ocp.storage.object.model.ObjectStorageBucket;

import java.time.OffsetDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Bucket rows in the metadb: names are unique, and a bucket that still holds objects is not deleted. */
@Service
@RequiredArgsConstructor
public class ObjectBucketServiceImpl implements ObjectBucketService {

    private final ObjectBucketRepository bucketRepository;
    private final ObjectStorageObjectRepository objectRepository;

    @Override
    @Transactional
    public ObjectStorageBucket createBucket(CreateBucketRequest request) {
        // Duplicate names are refused before anything is saved; the check and the save run in one
        // transaction.
        if (bucketRepository.existsByName(request.getName())) {
            throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    "bucket already exists: " + request.getName());
        }
        ObjectBucketEntity entity = new ObjectBucketEntity();
        entity.setName(request.getName());
        entity.setDescription(request.getDescription());
        entity.setCreateTime(OffsetDateTime.now());
        // Both times take the same instant, so a new bucket shows equal create and update times.
        entity.setUpdateTime(entity.getCreateTime());
        return toBucket(bucketRepository.save(entity));
    }

    @Override
    @Transactional
    public ObjectStorageBucket updateBucket(CreateBucketRequest request) {
        ObjectBucketEntity entity = find(request.getName());
        // The description is replaced as given, so a request without one clears it.
        entity.setDescription(request.getDescription());
        entity.setUpdateTime(OffsetDateTime.now());
        return toBucket(bucketRepository.save(entity));
    }

    /** The store is local only, so any type finds the same bucket. */
    @Override
    public ObjectStorageBucket getBucket(String name, String type) {
        return toBucket(find(name));
    }

    @Override
    public Page<ObjectStorageBucket> listBucket(Pageable pageable) {
        // Converts each entity of the page and keeps the page's paging data.
        return bucketRepository.findAll(pageable).map(ObjectBucketServiceImpl::toBucket);
    }

    @Override
    @Transactional
    public void deleteBucket(String name) {
        // Looked up first, so an unknown name gives not found before the emptiness check runs.
        ObjectBucketEntity entity = find(name);
        if (objectRepository.existsByBucketName(name)) {
            throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "bucket is not empty: " + name);
        }
        bucketRepository.delete(entity);
    }

    private ObjectBucketEntity find(String name) {
        // Shared by update, get and delete: an unknown name throws NotFoundException with the
        // common not-found code.
        return bucketRepository.findByName(name)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "bucket " + name));
    }

    private static ObjectStorageBucket toBucket(ObjectBucketEntity entity) {
        ObjectStorageBucket bucket = new ObjectStorageBucket();
        // Copies properties with matching names and compatible types; model fields the entity
        // lacks stay null.
        BeanUtils.copyProperties(entity, bucket);
        return bucket;
    }
}
