/*
 * Maps one tag onto the tag table: a required key and value and an optional description. A unique
 * constraint over tag_key and tag_value allows each pair only once, and the database assigns the
 * id on insert.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Data;

@Data
@Entity
@Table(name = "tag", uniqueConstraints = @UniqueConstraint(columnNames = {"tag_key", "tag_value"}))
public class TagEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "tag_key", nullable = false, length = 64)
    private String key;

    @Column(name = "tag_value", nullable = false, length = 128)
    private String value;

    @Column(length = 256)
    private String description;
}
