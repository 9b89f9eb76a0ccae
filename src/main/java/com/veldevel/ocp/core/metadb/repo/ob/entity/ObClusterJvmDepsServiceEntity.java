/*
 * JPA entity holding one row per cluster for a JVM dependency service: port, memory size as text,
 * an enabled flag and the update time.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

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
@Table(name = "ob_cluster_jvm_deps_service")
public class ObClusterJvmDepsServiceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so findByObClusterId returns at most one row.
     */
    @Column(nullable = false, unique = true)
    private Long obClusterId;

    private Integer port;

    @Column(length = 16)
    private String memorySize;

    private Boolean enabled;

    private OffsetDateTime updateTime;
}
