/*
 * Stores agent records of hosts in compute_host_agent: the agent version, its last install time,
 * and its current alarms with their time.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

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
@Table(name = "compute_host_agent")
public class HostAgentEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Holds a HostEntity id as a plain column, with no uniqueness, so one host may have several
     * rows.
     */
    private Long hostId;

    private String version;

    private OffsetDateTime lastInstallTime;

    /**
     * TEXT column, so the alarms string has no length limit of its own.
     */
    @Column(columnDefinition = "TEXT")
    private String alarms;

    private OffsetDateTime alarmTime;
}
