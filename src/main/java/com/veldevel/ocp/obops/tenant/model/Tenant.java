/*
 * Lombok generates accessors, equals and toString for a tenant's ids, name, mode, status, flags,
 * description and creation time; the Boolean flags may be null.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class Tenant {

    private Long id;

    private Long clusterId;

    private Long obTenantId;

    private String name;

    private TenantMode mode;

    private TenantStatus status;

    private Boolean locked;

    private Boolean readonly;

    private String description;

    private OffsetDateTime createTime;
}
