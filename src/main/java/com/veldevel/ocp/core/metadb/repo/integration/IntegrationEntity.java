/*
 * Stores monitoring, search and log integrations in ocp_integration, told apart by a free-text
 * type of up to 16 characters, each with a name, an address, optional account fields and an
 * enabled flag.
 */
package com.veldevel.ocp.core.metadb.repo.integration;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A Prometheus, Elasticsearch or log-service integration; the secret (password or access secret) encrypted. */
@Data
@Entity
@Table(name = "ocp_integration")
public class IntegrationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Held as a plain String instead of an enum, so the database does not limit the values.
     */
    @Column(nullable = false, length = 16)
    private String type;
    /**
     * No unique constraint; IntegrationRepository finds by type and name together.
     */
    @Column(nullable = false)
    private String name;
    @Column(nullable = false, length = 512)
    private String address;
    private String username;
    /**
     * 1024 characters hold the encrypted form of the secret.
     */
    @Column(length = 1024)
    private String secret;
    private String project;
    /**
     * Primitive boolean, so a new row starts disabled.
     */
    private boolean enabled;
    @Column(length = 1024)
    private String description;
    private OffsetDateTime createTime;
}
