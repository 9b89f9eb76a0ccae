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

/**
 * A service that a host's agent monitors: its type, name and version, and the software package it was
 * installed from (the package's installation data).
 */
@Data
@Entity
@Table(name = "compute_host_monitor_target")
public class AgentMonitorTargetEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long hostId;

    @Enumerated(EnumType.STRING)
    private HostServiceType serviceType;

    private String serviceName;

    private String version;

    private Long softwarePackageId;

    /** The port the service listens on at the host. */
    private Integer port;

    private OffsetDateTime createTime;
}
