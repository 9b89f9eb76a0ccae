/*
 * JPA entity for a managed cluster in ob_cluster, holding its unique name, version, status, root
 * servers, load type and timestamps. @DynamicUpdate makes Hibernate write only the changed columns
 * on each update. ObClusterOverviewEntity reads the same table as an immutable subset of columns,
 * and ObClusterRepository.updateStatus changes the status with a conditional JPQL update.
 */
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

    @Column(length = 16)
    private String type;

    private Long primaryClusterId;

    /**
     * Stored by enum name; updateStatus compares this column with the expected from value before
     * writing.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private ObClusterStatus status;

    @Column(length = 64)
    private String obVersion;

    @Column(length = 32)
    private String packageOperatingSystem;

    /** "ip:rpcPort;ip:rpcPort" of the root service. */
    @Column(length = 1024)
    private String rootServers;

    private Boolean metaCluster;

    private Long sslCertificateGroupId;

    @Column(length = 256)
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private LoadType loadType;

    private Boolean enableCgroup;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
