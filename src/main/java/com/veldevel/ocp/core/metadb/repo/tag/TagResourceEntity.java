/*
 * Links one tag to one resource in the tag_resource table, where the resource is named by a type
 * string and an id. The unique constraint lets a tag attach to a given resource only once, and the
 * index serves lookups by resource type and id.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Data;

@Data
@Entity
@Table(name = "tag_resource",
        uniqueConstraints = @UniqueConstraint(columnNames = {"tagId", "resourceType", "resourceId"}),
        indexes = @Index(columnList = "resourceType, resourceId"))
public class TagResourceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long tagId;

    private String resourceType;

    private Long resourceId;
}
