/*
 * Stores managed hosts in compute_host: address and SSH port, kind and status, links to IDC, type,
 * VPC and credential by id, facts gathered from the host, and agent state.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.DynamicUpdate;

/**
 * DynamicUpdate makes Hibernate write only the changed columns in each UPDATE, so a write of one
 * field does not overwrite other fields changed by a concurrent update.
 */
@Data
@Entity
@DynamicUpdate
@Table(name = "compute_host")
public class HostEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String innerIpAddress;

    private Integer sshPort;

    private String alias;

    private String description;

    /**
     * Kind and status are stored by enum constant name, so renaming a constant breaks old rows.
     */
    @Enumerated(EnumType.STRING)
    private HostKind kind;

    @Enumerated(EnumType.STRING)
    private HostStatus status;

    /**
     * These four ids are plain columns with no mapped relations; the existsBy checks in
     * HostRepository are how other code sees what still refers to an IDC, type or VPC.
     */
    private Long idcId;

    private Long typeId;

    private Long vpcId;

    private Long credentialId;

    private String hostname;

    private String operatingSystem;

    private String kernel;

    private Integer cpuCount;

    /**
     * Memory size in bytes, held as Long because it can exceed the range of an int.
     */
    private Long memoryBytes;

    private String agentVersion;

    private String agentStatus;

    /**
     * Clock difference in milliseconds, kept as a Long with no unit conversion.
     */
    private Long clockDiffMillis;

    private String systemCheckStatus;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
