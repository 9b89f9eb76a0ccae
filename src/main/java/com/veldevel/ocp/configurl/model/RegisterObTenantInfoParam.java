package com.veldevel.ocp.configurl.model;

/**
 * Registers a tenant's service names behind a proxy cluster.
 */
public class RegisterObTenantInfoParam extends TenantBasicInfo {
}
