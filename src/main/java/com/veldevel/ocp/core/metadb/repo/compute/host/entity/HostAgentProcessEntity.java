/*
 * Stores the processes that agents report on hosts: pid, port, status and start time.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "compute_host_agent_process",
        uniqueConstraints = @UniqueConstraint(columnNames = {"hostId", "name"}))
public class HostAgentProcessEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long hostId;

    private String name;

    private Long pid;

    private Integer port;

    private String status;

    private OffsetDateTime startTime;
}
