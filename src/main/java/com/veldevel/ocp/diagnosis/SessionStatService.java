/*
 * Builds one stat for each metadb tenant row of the cluster using two live queries. The tenant's
 * own operator counts every process-list row and the rows whose command is not Sleep. The
 * cluster-level operator counts deadlock history rows matching the tenant's OB tenant id. If the
 * query for any one tenant throws, the whole list fails.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.diagnosis.model.TenantSessionStat;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Each tenant's sessions (GV$OB_PROCESSLIST) and deadlocks (CDB_OB_DEADLOCK_EVENT_HISTORY) in the cluster now. */
@Service
public class SessionStatService {

    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;

    public List<TenantSessionStat> getTenantSessionStat(Long clusterId) {
        return tenantRepository.findByObClusterId(clusterId).stream().map(tenant -> {
            // Both counts come from a single aggregate query that returns exactly one row, hence
            // get(0). TOTAL and ACTIVE are the aliases read below, and they are cast through
            // Number so any numeric type the driver returns works.
            Map<String, Object> sessions = operatorFactory.createTenantObOperator(tenant).queryForList("SELECT "
                    + "COUNT(*) TOTAL, COUNT(CASE WHEN COMMAND <> 'Sleep' THEN 1 END) ACTIVE FROM GV$OB_PROCESSLIST")
                    .get(0);
            TenantSessionStat stat = new TenantSessionStat();
            stat.setTenantId(tenant.getId());
            stat.setTenantName(tenant.getName());
            stat.setSessionCount(((Number) sessions.get("TOTAL")).intValue());
            stat.setActiveSessionCount(((Number) sessions.get("ACTIVE")).intValue());
            // This query is filtered by the OB tenant id, not the metadb id set above, because it
            // reads the cluster-wide view.
            stat.setDeadlockCount(operatorFactory.createObOperator(clusterId).query("SELECT COUNT(*) FROM "
                    + "CDB_OB_DEADLOCK_EVENT_HISTORY WHERE TENANT_ID = ?", Integer.class, tenant.getObTenantId()).get(0));
            return stat;
        }).toList();
    }
}
