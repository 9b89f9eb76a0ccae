/*
 * Maps one stored object: the bucket it sits in by name, its own name, size, two digests, content
 * type and creation time.
 */
package com.veldevel.ocp.core.metadb.repo.objectstorage;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * The unique pair of bucketName and name makes an object name a key within its bucket, so one name
 * may recur in other buckets.
 */
@Data
@Entity
@Table(name = "object_storage_object", uniqueConstraints = @UniqueConstraint(columnNames = {"bucketName", "name"}))
public class ObjectStorageObjectEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String bucketName;

    private String name;

    private Long size;

    private String sha1;

    private String sha256;

    private String contentType;

    // A Boolean wrapper, so it may be null on rows that never set it.
    private Boolean external;

    private OffsetDateTime createTime;
}
