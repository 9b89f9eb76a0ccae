/*
 * Maps one obproxy process: the cluster it belongs to, the host it runs on, its IP, ports,
 * version, status and creation time.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;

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
@Table(name = "obproxy_server")
public class ObproxyServerEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Links to ObproxyClusterEntity by id; ObproxyServerRepository lists servers by this column.
     */
    private Long clusterId;

    private Long hostId;

    private String ip;

    private Integer sqlPort;

    private Integer exportPort;

    private String version;

    /**
     * Saved as the constant's name text.
     */
    @Enumerated(EnumType.STRING)
    private ObproxyServerStatus status;

    private OffsetDateTime createTime;
}
