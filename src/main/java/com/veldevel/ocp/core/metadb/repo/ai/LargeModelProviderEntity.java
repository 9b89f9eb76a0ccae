package com.veldevel.ocp.core.metadb.repo.ai;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** A model provider: the base URL of its HTTP API and its key, kept encrypted with the credential secret key. */
@Data
@Entity
@Table(name = "ai_large_model_provider")
public class LargeModelProviderEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 128)
    private String name;

    /**
     * The base URL of the provider's HTTP API, up to 512 characters.
     */
    @Column(nullable = false, length = 512)
    private String baseUrl;

    /**
     * Holds the encrypted form, up to 1024 characters; null for a provider without a key.
     */
    @Column(length = 1024)
    private String apiKey;
}
