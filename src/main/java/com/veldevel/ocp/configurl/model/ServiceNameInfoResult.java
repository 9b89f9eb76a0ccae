package com.veldevel.ocp.configurl.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The tenants that hold the service names asked for.
 */
@Data
@AllArgsConstructor
public class ServiceNameInfoResult {

    private List<TenantBasicInfo> tenantInfoList;
}
