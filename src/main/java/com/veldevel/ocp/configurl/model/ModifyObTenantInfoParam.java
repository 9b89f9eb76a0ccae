package com.veldevel.ocp.configurl.model;

/**
 * Replaces a registered tenant's service names.
 */
public class ModifyObTenantInfoParam extends TenantBasicInfo {
}
