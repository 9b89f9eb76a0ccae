package com.veldevel.ocp.obops.tenant.model;

import java.util.List;

import lombok.Data;

/** The primary tenant of a standby to create: passed when it is a primary; its servers' SQL addresses. */
@Data
public class CheckPrimaryTenantResult {

    private TenantInfo primaryTenant;

    private boolean passed;

    private List<String> accessPoints;
}
