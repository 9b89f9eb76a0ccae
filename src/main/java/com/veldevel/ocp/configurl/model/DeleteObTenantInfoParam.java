/*
 * Request naming a tenant record to delete; every field comes from TenantBasicInfo.
 */
package com.veldevel.ocp.configurl.model;

public class DeleteObTenantInfoParam extends TenantBasicInfo {
}
