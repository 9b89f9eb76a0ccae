/*
 * Maps an obproxy cluster row: its unique name, version, ports, address, status, passwords, lock
 * flag, TLS flag and certificate group.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;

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
@Table(name = "obproxy_cluster")
public class ObproxyClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique at the database; ObproxyClusterRepository.existsByName checks this column.
     */
    @Column(nullable = false, unique = true)
    private String name;

    private String version;

    private Integer sqlPort;

    private Integer exportPort;

    private String address;

    private Integer port;

    /**
     * Stored as the constant's name text, so renaming a constant leaves rows with the old name
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ObproxyClusterStatus status;

    private String password;

    private String proxyroPassword;

    private Boolean locked;

    private Boolean sslEnabled;

    /**
     * Holds only the group's id; no JPA relation is mapped, so the group is loaded on its own.
     */
    private Long certificateGroupId;

    private OffsetDateTime createTime;
}
