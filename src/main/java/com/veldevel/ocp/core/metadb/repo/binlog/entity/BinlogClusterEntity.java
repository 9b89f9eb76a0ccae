/*
 * JPA mapping of a binlog cluster row: its unique name, version, port, password, status stored by
 * name, and create and update times.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import com.veldevel.ocp.core.constant.binlog.BinlogClusterStatus;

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

@Data
@Entity
@Table(name = "binlog_cluster")
public class BinlogClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and required; the repository's existsByName tests whether a name is already taken.
     */
    @Column(nullable = false, unique = true)
    private String name;

    private String version;

    private Integer port;

    private String password;

    @Enumerated(EnumType.STRING)
    private BinlogClusterStatus status;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
