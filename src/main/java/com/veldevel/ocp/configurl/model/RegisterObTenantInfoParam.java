/*
 * Request naming a tenant and its service names to register; fields from TenantBasicInfo.
 */
package com.veldevel.ocp.configurl.model;

public class RegisterObTenantInfoParam extends TenantBasicInfo {
}
