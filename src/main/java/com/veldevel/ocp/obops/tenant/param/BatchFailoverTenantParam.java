package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/** The standby tenants to fail over. */
@Data
public class BatchFailoverTenantParam {

    @NotEmpty
    private List<Long> tenantIdList;
}
