/*
 * Declares creation, update, lookup, paged listing and deletion of buckets, each addressed by
 * bucket name; one request type serves both create and update.
 */
package com.veldevel.ocp.storage.object;

import com.veldevel.ocp.storage.object.model.CreateBucketRequest;
import com.veldevel.ocp.storage.object.model.ObjectStorageBucket;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** The object store's buckets, recorded in the metadb. */
public interface ObjectBucketService {

    ObjectStorageBucket createBucket(CreateBucketRequest request);

    ObjectStorageBucket updateBucket(CreateBucketRequest request);

    /**
     * type may be null, as LocalObjectStorageService passes it.
     */
    ObjectStorageBucket getBucket(String name, String type);

    Page<ObjectStorageBucket> listBucket(Pageable pageable);

    void deleteBucket(String name);
}
