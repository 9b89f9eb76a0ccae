/*
 * Stores each service that a host's agent monitors in compute_host_monitor_target: host, service
 * type and name, version, port, and the software package it came from.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "compute_host_monitor_target")
public class AgentMonitorTargetEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Holds a HostEntity id as a plain column, with no mapped relation.
     */
    private Long hostId;

    /**
     * Stored by constant name, so renaming a HostServiceType constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    private HostServiceType serviceType;

    private String serviceName;

    private String version;

    /**
     * Lets AgentMonitorTargetRepository find the targets installed from given packages.
     */
    private Long softwarePackageId;

    private Integer port;

    private OffsetDateTime createTime;
}
