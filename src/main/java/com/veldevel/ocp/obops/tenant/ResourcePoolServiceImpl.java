/*
 * Cleans a cluster through its sys-level operator: first every resource pool without a tenant is
 * dropped, then every unit config that no pool references. Pools go first so that configs freed by
 * those drops are caught by the second query. Names are quoted with backticks, and any backtick
 * inside is doubled.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResourcePoolServiceImpl implements ResourcePoolService {

    @Autowired
    private SystemRootObOperatorFactory obOperatorFactory;

    @Override
    public void tryDeleteUnusedUnit(Long clusterId) {
        ObOperator operator = obOperatorFactory.createObOperator(clusterId);
        for (String pool : operator.query("SELECT NAME FROM DBA_OB_RESOURCE_POOLS WHERE TENANT_ID IS NULL",
                String.class)) {
            // Doubling keeps the name one identifier, so a`b becomes `a``b`.
            operator.execute("DROP RESOURCE POOL `" + pool.replace("`", "``") + "`");
        }
        for (String config : operator.query("SELECT NAME FROM DBA_OB_UNIT_CONFIGS c WHERE NOT EXISTS (SELECT 1 FROM "
                + "DBA_OB_RESOURCE_POOLS p WHERE p.UNIT_CONFIG_ID = c.UNIT_CONFIG_ID)", String.class)) {
            operator.execute("DROP RESOURCE UNIT `" + config.replace("`", "``") + "`");
        }
    }
}
