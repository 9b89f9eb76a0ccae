package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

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

import org.hibernate.annotations.DynamicUpdate;

/**
 * A managed cluster: its name and id inside the cluster (obClusterId), its role (type PRIMARY, or STANDBY of
 * primaryClusterId), its version and the state the platform keeps. Updates write only the changed columns.
 */
@Data
@Entity
@DynamicUpdate
@Table(name = "ob_cluster")
public class ObClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true, length = 128)
    private String name;

    private Long obClusterId;

    /** PRIMARY or STANDBY. */
    @Column(length = 16)
    private String type;

    /** The metadb id of the primary cluster of a standby. */
    private Long primaryClusterId;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private ObClusterStatus status;

    @Column(length = 64)
    private String obVersion;

    /** The operating system (dist tag, as el7) of the server package the cluster runs; null while unknown. */
    @Column(length = 32)
    private String packageOperatingSystem;

    /** Servers the cluster's root service runs on, "ip:rpcPort;ip:rpcPort". */
    @Column(length = 1024)
    private String rootServers;

    private Boolean metaCluster;

    /** The certificate group the cluster's SQL connections use with SSL; null while SSL is off. */
    private Long sslCertificateGroupId;

    @Column(length = 256)
    private String description;

    /** The kind of work the cluster's parameters are set for. */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private LoadType loadType;

    /** The enable_cgroup value the platform last set; null until it sets one. */
    private Boolean enableCgroup;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
