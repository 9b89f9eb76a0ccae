package com.veldevel.ocp.perf.platform.internal;

import com.veldevel.ocp.obops.internal.tenant.TenantDaoManagerImpl;

/** Tenant lookups of the oas environment: its tenants are the metadb's, as on the platform. */
public class TenantDaoManagerOnCloudImpl extends TenantDaoManagerImpl {
}
