/*
 * Maps one key-value setting.
 */
package com.veldevel.ocp.core.metadb.repo.property;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "config_properties")
public class PropertyEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and at most 128 characters, stored in the column property_key.
     */
    @Column(name = "property_key", nullable = false, unique = true, length = 128)
    private String key;

    /**
     * Nullable and up to 4096 characters, stored in the column property_value.
     */
    @Column(name = "property_value", length = 4096)
    private String value;
}
