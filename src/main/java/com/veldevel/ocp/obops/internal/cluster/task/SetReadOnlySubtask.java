/*
 * Makes every tenant of the cluster except the one named sys read-only. It sets the global
 * read_only variable through each tenant's own operator, then saves the tenant's readonly flag in
 * the metadb.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetReadOnlySubtask extends ClusterSubtask {

    @Autowired
    private ObTenantRepository tenantRepository;

    @Override
    public void run(TaskContext context) {
        ObClusterEntity cluster = cluster(context);
        for (ObTenantEntity tenant : tenantRepository.findByObClusterId(cluster.getId())) {
            if (!"sys".equals(tenant.getName())) {
                operatorFactory.createTenantObOperator(tenant).execute("SET GLOBAL read_only = ON");
                // The flag is saved only after the SQL returns, so a tenant whose SQL throws keeps
                // its stored flag and the loop stops there.
                tenant.setReadonly(true);
                tenantRepository.save(tenant);
                context.log("tenant {} read-only", tenant.getName());
            }
        }
    }
}
