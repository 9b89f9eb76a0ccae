/*
 * Lombok holder of the tenant ids a batch failover request names.
 */
package com.veldevel.ocp.obops.tenant.param;

import java.util.List;

import lombok.Data;

@Data
public class BatchFailoverTenantParam {

    private List<Long> tenantIdList;
}
