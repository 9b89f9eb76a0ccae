/*
 * JPA entity for a tenant in ob_tenant, tied to its cluster by the required obClusterId column.
 * The same column drives a read-only many-to-one link to ObClusterOverviewEntity, for which no
 * foreign key constraint is generated. The link is left out of JSON output, and a missing cluster
 * row leaves it null instead of failing the load.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Data
@Entity
@Table(name = "ob_tenant", indexes = @Index(columnList = "obClusterId"))
public class ObTenantEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Set this, not obCluster, to assign or move the tenant: the join column is neither insertable
     * nor updatable, so changes made through obCluster are never written.
     */
    @Column(nullable = false)
    private Long obClusterId;

    /** The tenant's cluster, read with it. */
    @JsonIgnore
    @ManyToOne
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(name = "obClusterId", insertable = false, updatable = false, foreignKey = @ForeignKey(
            ConstraintMode.NO_CONSTRAINT))
    private ObClusterOverviewEntity obCluster;

    private Long obTenantId;

    @Column(nullable = false, length = 128)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private TenantMode mode;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private TenantStatus status;

    private Boolean locked;

    private Boolean readonly;

    @Column(length = 256)
    private String description;

    private OffsetDateTime createTime;
}
