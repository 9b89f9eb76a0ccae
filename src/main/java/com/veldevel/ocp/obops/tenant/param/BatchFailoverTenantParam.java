package com.veldevel.ocp.obops.tenant.param;

import java.util.List;

import lombok.Data;

/** The standby tenants to fail over. */
@Data
public class BatchFailoverTenantParam {

    private List<Long> tenantIdList;
}
