/*
 * Passes a user's SQL text to a cluster without changing it. Each method asks the operator factory
 * for an operator: by cluster id for the cluster's sys tenant, or by tenant id for one tenant. It
 * then runs the text either as a query that returns a Table or as a statement that returns
 * nothing. The class keeps no state between calls, and the factory is asked again on every call.
 */
package com.veldevel.ocp.obops.database;

import com.veldevel.ocp.obops.database.model.ExecuteTenantSqlParam;
import com.veldevel.ocp.obsdk.model.Table;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Sends the statement as written; one the server refuses comes back as OB_OPERATION_FAILED with its message. */
@Service
@RequiredArgsConstructor
public class DbSqlServiceImpl implements DbSqlService {

    private final SystemRootObOperatorFactory operatorFactory;

    @Override
    public Table executeSysTenantQuery(Long clusterId, ExecuteTenantSqlParam param) {
        // The text from param.getSql() is neither parsed nor checked here; validation of the
        // param, if any, happens before this method.
        return operatorFactory.createObOperator(clusterId).queryForTable(param.getSql());
    }

    @Override
    public void executeSysTenantUpdate(Long clusterId, ExecuteTenantSqlParam param) {
        operatorFactory.createObOperator(clusterId).execute(param.getSql());
    }

    @Override
    public Table executeTenantQuery(Long tenantId, ExecuteTenantSqlParam param) {
        return operatorFactory.createTenantObOperator(tenantId).queryForTable(param.getSql());
    }

    @Override
    public void executeTenantUpdate(Long tenantId, ExecuteTenantSqlParam param) {
        operatorFactory.createTenantObOperator(tenantId).execute(param.getSql());
    }
}
