package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.Immutable;

/** A tenant's id and name, as schedules shard tenants. */
@Data
@Entity
@Immutable
@Table(name = "ob_tenant")
public class ObTenantOverview {

    /**
     * Maps the same ob_tenant rows read-only. Changes made to this entity are never written back.
     */
    @Id
    private Long id;

    private String name;

    private Long obClusterId;
}
