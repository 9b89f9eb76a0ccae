/*
 * Stores object storage integrations in integration_object_storage: a unique name, the storage
 * type, an endpoint, an optional bucket, and an access key id and encrypted secret.
 */
package com.veldevel.ocp.core.metadb.repo.integration;

import com.veldevel.ocp.service.integration.model.ObjectStorageType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** An object storage integration row; the secret is encrypted with the credential secret key. */
@Data
@Entity
@Table(name = "integration_object_storage")
public class ObjectStorageIntegrationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required and unique, up to 128 characters, so
     * ObjectStorageIntegrationRepository.existsByName can check before an insert fails on it.
     */
    @Column(nullable = false, unique = true, length = 128)
    private String name;

    /**
     * Stored as the constant name in a varchar(16) column, so constant names must fit in 16
     * characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, columnDefinition = "varchar(16)")
    private ObjectStorageType type;

    @Column(nullable = false)
    private String endpoint;

    /**
     * Nullable, so a row may name no bucket.
     */
    private String bucket;

    private String accessKeyId;

    /**
     * Text column, so the encrypted secret has no length limit.
     */
    @Column(columnDefinition = "text")
    private String accessKeySecret;

    private String description;
}
