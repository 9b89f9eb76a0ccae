/*
 * Reads a cached plan's EXPLAIN for a uid of the form serverId_planId. The server is looked up in
 * the metadata for its address, and the tenant for its OB tenant id; then the plan's operator rows
 * are queried from the cluster. The rows, ordered by plan line, are joined with newlines into one
 * text.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.perf.sql.model.PlanExplain;
import com.veldevel.ocp.perf.sql.param.QueryPlanExplainParam;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** A plan's EXPLAIN as the server's plan cache holds it (GV$OB_PLAN_CACHE_PLAN_EXPLAIN). */
@Service
public class PlanExplainService {

    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Autowired
    private ObServerRepository serverRepository;
    @Autowired
    private ObTenantRepository tenantRepository;

    /** Empty when the server no longer caches the plan. */
    public Optional<PlanExplain> getOptionalPlanExplainByVersion(QueryPlanExplainParam param) {
        // The uid needs at least two parts split at "_": uid[0] the server id and uid[1] the plan
        // id, both parseable as Long.
        String[] uid = param.getUid().split("_");
        // An unknown server yields an empty result rather than an error.
        ObServerEntity server = serverRepository.findById(Long.valueOf(uid[0])).orElse(null);
        if (server == null) {
            return Optional.empty();
        }
        // The tenant binding is the OB tenant id, not the metadata id. With no rows, reduce gives
        // an empty Optional; rows "A", "B" and "C" become "A\nB\nC". A null OPERATOR becomes
        // "null" through String.valueOf.
        return operatorFactory.createObOperator(param.getClusterId()).queryForList("SELECT OPERATOR FROM "
                + "GV$OB_PLAN_CACHE_PLAN_EXPLAIN WHERE TENANT_ID = ? AND SVR_IP = ? AND SVR_PORT = ? AND PLAN_ID = ?"
                + " ORDER BY PLAN_LINE_ID",
                tenantRepository.nullSafeGet(param.getTenantId()).getObTenantId(), server.getIp(), server.getPort(),
                Long.valueOf(uid[1])).stream().map(row -> String.valueOf(row.get("OPERATOR")))
                .reduce((a, b) -> a + "\n" + b).map(text -> {
                    PlanExplain explain = new PlanExplain();
                    explain.setPlanUid(param.getUid());
                    explain.setPlanId(Long.valueOf(uid[1]));
                    explain.setExplain(text);
                    return explain;
                });
    }
}
