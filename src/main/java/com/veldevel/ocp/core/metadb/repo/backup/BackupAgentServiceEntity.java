/*
 * JPA mapping of backup_agent_service rows. The config map and obBackupStorageConfig are stored as
 * JSON columns through Hibernate's JSON type. The enums are stored by name.
 */
package com.veldevel.ocp.core.metadb.repo.backup;

import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Map;

import lombok.Data;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/** A backup agent service on a host; a service's rows share serviceId (its first row's id). */
@Data
@Entity
@Table(name = "backup_agent_service")
public class BackupAgentServiceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Groups a service's rows; findByServiceIdOrderById returns them in id order.
     */
    private Long serviceId;

    private Long hostId;

    private String ip;

    /**
     * A new row defaults to BACKUP_AGENT unless the field is set otherwise.
     */
    @Enumerated(EnumType.STRING)
    private AgentType agentType = AgentType.BACKUP_AGENT;

    private String rpmVersion;

    private Integer port;

    /**
     * A string-to-string map written as one JSON value.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    private Map<String, String> config;

    @JdbcTypeCode(SqlTypes.JSON)
    private ObBackupServiceStorageConfig obBackupStorageConfig;

    @Enumerated(EnumType.STRING)
    private AgentServiceStatus status;

    private String version;
}
