/*
 * JPA entity for an arbitration service on one host (hostId is unique), with its ip, port, a
 * RUNNING or UNAVAILABLE status and the set of cluster ids it serves. The cluster ids live in the
 * side table ob_arbitration_service_cluster, joined by arbitration_id, and are fetched eagerly, so
 * the set is filled whenever the row is read. ObArbitrationServiceRepository.findByClusterId
 * queries that set.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
@Entity
@Table(name = "ob_arbitration_service")
public class ObArbitrationServiceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true)
    private Long hostId;

    @Column(nullable = false, length = 64)
    private String ip;

    @Column(nullable = false)
    private Integer port;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private Status status;

    /**
     * Starts as an empty set so a new entity can add cluster ids without a null check.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "ob_arbitration_service_cluster", joinColumns = @JoinColumn(name = "arbitration_id"))
    @Column(name = "ob_cluster_id")
    private Set<Long> clusterIds = new HashSet<>();

    private OffsetDateTime checkTime;

    /** The address as the clusters name it. */
    public String getAddress() {
        return ip + ":" + port;
    }

    public enum Status {
        RUNNING,
        UNAVAILABLE
    }
}
