/*
 * Stores log-service clusters in ocp_logservice_cluster: a unique name, an endpoint, the status
 * last synced, a message explaining it, and the sync time.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A log-service cluster the platform watches: its endpoint (http://host:port) and the status last synced. */
@Data
@Entity
@Table(name = "ocp_logservice_cluster")
public class LogServiceClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Required and unique, so two clusters cannot share a name.
     */
    @Column(nullable = false, unique = true)
    private String name;
    @Column(nullable = false, length = 512)
    private String endpoint;
    /**
     * Stored as constant name in 16 characters; the longest constant, OPERATING, needs 9.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private LogServiceClusterStatus status;
    /**
     * Up to 1024 characters; longer messages do not fit the column.
     */
    @Column(length = 1024)
    private String statusMessage;
    /**
     * Time of the last status sync; null until a sync has set it.
     */
    private OffsetDateTime syncTime;
}
