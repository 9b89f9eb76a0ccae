/*
 * Records one change to a host agent config parameter: the cluster and host it applies to, the
 * parameter's type and name, the old and new values, and who made the change and when.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.parameter.ParameterType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Builder needs the all-args constructor, and JPA needs the no-args one to load rows.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "compute_host_agent_config_change_history", indexes = @Index(columnList = "obClusterId"))
public class HostAgentConfigPropertiesChangeHistoryEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long obClusterId;

    private String hostIp;

    /**
     * Stored as the enum constant's name, so renaming a constant leaves old rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ParameterType parameterType;

    private String name;

    private String oldValue;

    private String newValue;

    private String operator;

    private OffsetDateTime createTime;
}
