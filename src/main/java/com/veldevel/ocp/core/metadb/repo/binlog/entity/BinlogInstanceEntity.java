/*
 * JPA mapping of a binlog instance. A row holds the binlog cluster and server it belongs to, the
 * cluster and tenant it serves by id and name, a master flag, a status stored by name and a
 * position.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import com.veldevel.ocp.core.constant.binlog.BinlogInstanceStatus;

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
@Table(name = "binlog_instance")
public class BinlogInstanceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Binlog cluster id; BinlogInstanceRepository lists, finds and counts instances by it.
     */
    private Long clusterId;

    private Long serverId;

    private String name;

    private Integer port;

    private Long obClusterId;

    private Long obTenantId;

    private String obClusterName;

    private String obTenantName;

    private Boolean master;

    @Enumerated(EnumType.STRING)
    private BinlogInstanceStatus status;

    private Long position;

    private OffsetDateTime createTime;
}
