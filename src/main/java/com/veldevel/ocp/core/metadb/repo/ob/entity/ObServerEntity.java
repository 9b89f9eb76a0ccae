/*
 * JPA entity for one server of a cluster, indexed by obClusterId, holding its zone, host, ip,
 * ports, home path, status, version, a root-service flag and start time. @DynamicUpdate limits
 * each UPDATE to the changed columns, so a save does not rewrite untouched fields.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.DynamicUpdate;

@Data
@Entity
@DynamicUpdate
@Table(name = "ob_server", indexes = @Index(columnList = "obClusterId"))
public class ObServerEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private Long obClusterId;

    @Column(nullable = false, length = 128)
    private String zoneName;

    /**
     * Nullable; ObServerRepository.findByHostId looks servers up by it.
     */
    private Long hostId;

    @Column(nullable = false, length = 64)
    private String ip;

    private Integer port;

    private Integer sqlPort;

    @Column(length = 256)
    private String homePath;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private ObServerStatus status;

    @Column(length = 64)
    private String version;

    private Boolean withRootserver;

    private OffsetDateTime startTime;
}
