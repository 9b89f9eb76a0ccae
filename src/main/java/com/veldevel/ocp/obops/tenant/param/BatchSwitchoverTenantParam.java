/*
 * Lombok holder of one switchover parameter set per tenant pair.
 */
package com.veldevel.ocp.obops.tenant.param;

import java.util.List;

import lombok.Data;

@Data
public class BatchSwitchoverTenantParam {

    private List<SwitchoverObTenantParam> tenantParamList;
}
