/*
 * Request naming a tenant record to modify; every field comes from TenantBasicInfo.
 */
package com.veldevel.ocp.configurl.model;

public class ModifyObTenantInfoParam extends TenantBasicInfo {
}
