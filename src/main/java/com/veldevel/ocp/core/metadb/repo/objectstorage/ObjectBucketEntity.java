/*
 * Maps a row of the object_bucket table to a named bucket with a description and timestamps, with
 * accessors, equals and hashCode from Lombok.
 */
package com.veldevel.ocp.core.metadb.repo.objectstorage;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "object_bucket")
public class ObjectBucketEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The database rejects a second bucket of the same name, so a lookup by name finds at most one
     * row.
     */
    @Column(nullable = false, unique = true)
    private String name;

    private String description;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
