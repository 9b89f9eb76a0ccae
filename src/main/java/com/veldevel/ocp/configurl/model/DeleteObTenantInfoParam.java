package com.veldevel.ocp.configurl.model;

/**
 * Names the tenant record to remove.
 */
public class DeleteObTenantInfoParam extends TenantBasicInfo {
}
