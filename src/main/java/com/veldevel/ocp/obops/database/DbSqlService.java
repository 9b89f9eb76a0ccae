package com.veldevel.ocp.obops.database;

import com.veldevel.ocp.obops.database.model.ExecuteTenantSqlParam;
import com.veldevel.ocp.obsdk.model.Table;

/** Runs statements that users write, as root of a cluster's sys tenant or of a tenant. */
public interface DbSqlService {

    /**
     * The sys variants take a cluster id, the tenant variants a tenant id.
     */
    Table executeSysTenantQuery(Long clusterId, ExecuteTenantSqlParam param);

    /**
     * Nothing comes back; any result the statement has is dropped.
     */
    void executeSysTenantUpdate(Long clusterId, ExecuteTenantSqlParam param);

    Table executeTenantQuery(Long tenantId, ExecuteTenantSqlParam param);

    void executeTenantUpdate(Long tenantId, ExecuteTenantSqlParam param);
}
