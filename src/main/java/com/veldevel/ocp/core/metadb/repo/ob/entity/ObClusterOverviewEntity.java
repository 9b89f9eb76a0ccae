/*
 * Read-only view of a few ob_cluster columns; @Immutable means Hibernate ignores changes to loaded
 * instances. ObTenantEntity reads it as a tenant's cluster.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.Immutable;

@Data
@Entity
@Immutable
@Table(name = "ob_cluster")
public class ObClusterOverviewEntity {

    @Id
    private Long id;

    private String name;

    private Long obClusterId;

    private String type;

    @Enumerated(EnumType.STRING)
    private ObClusterStatus status;

    private Boolean enableCgroup;
}
