/*
 * Builds plan-level views of one SQL from the raw rows of SqlAuditRawStatService. topPlan keeps
 * the rows of the SQL, or of its digest siblings for dynamic SQL, groups them by server and plan,
 * and sums each group. topPlanGroup regroups those results by plan id. planTrends sums one plan's
 * rows per period. The plan uid built in topPlan is the one planTrends splits.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.model.PlanStatDetail;
import com.veldevel.ocp.perf.sql.model.PlanStatGroup;
import com.veldevel.ocp.perf.sql.model.PlanStatSample;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.QueryPlanTrendsParam;
import com.veldevel.ocp.perf.sql.param.QueryTopPlanParam;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The plans of a SQL from the collected rows; a plan's uid is serverId_planId. */
@Service
public class PlanRawStatService {

    @Autowired
    private SqlAuditRawStatService rawStatService;

    /** Per server and plan, the most executed first. */
    public List<PlanStatDetail> topPlan(QueryTopPlanParam p) {
        // The SQL id alone, or for dynamic SQL every id of the same digest.
        Set<String> sqlIds = rawStatService.sqlIds(p.getClusterId(), p.getTenantId(), p.getSqlId(), p.isDynamicSql());
        // Rows with a null or zero plan id are dropped, and the database filter applies only when
        // given. Each group key is server and plan, e.g. server 7 and plan 42 give "7_42".
        return rawStatService.rows(p.getClusterId(), p.getTenantId(), p.getStartTime(), p.getEndTime(),
                p.getServerId() == null ? null : Set.of(p.getServerId())).stream().filter(r -> sqlIds.contains(
                        r.getSqlId()) && r.getPlanId() != null && r.getPlanId() != 0 && (p.getDbName() == null
                        || p.getDbName().equals(r.getDbName()))).collect(Collectors.groupingBy(r -> r.getServerId()
                        + "_" + r.getPlanId(), LinkedHashMap::new, Collectors.toList())).entrySet().stream().map(e -> {
                            // All rows of a group share server and plan. With dynamic SQL their
                            // SQL ids may differ, and the first row's is taken.
                            SqlAuditStatEntity first = e.getValue().get(0);
                            SqlAuditStatSummary sum = SqlAuditRawStatService.sum(e.getValue());
                            PlanStatDetail plan = new PlanStatDetail();
                            plan.setPlanUid(e.getKey());
                            plan.setPlanId(first.getPlanId());
                            plan.setSqlId(first.getSqlId());
                            plan.setServerId(first.getServerId());
                            plan.setExecutions(sum.getExecutions());
                            plan.setAvgElapsedTime(sum.getAvgElapsedTime());
                            plan.setMaxElapsedTime(sum.getMaxElapsedTime());
                            // First and last seen are the earliest and latest begin times among
                            // the group's rows.
                            plan.setFirstSeen(e.getValue().stream().map(SqlAuditStatEntity::getBeginTime)
                                    .min(Comparator.naturalOrder()).orElse(null));
                            plan.setLastSeen(e.getValue().stream().map(SqlAuditStatEntity::getBeginTime)
                                    .max(Comparator.naturalOrder()).orElse(null));
                            return plan;
                        }).sorted(Comparator.comparingLong(PlanStatDetail::getExecutions).reversed()).toList();
    }

    /** The plans grouped by plan id over the servers. */
    public List<PlanStatGroup> topPlanGroup(QueryTopPlanParam param) {
        // The groups keep the descending order from topPlan, so a group's place follows its most
        // executed server. Its plans stay sorted, and groups are not re-sorted by their summed
        // executions.
        return topPlan(param).stream().collect(Collectors.groupingBy(PlanStatDetail::getPlanId, LinkedHashMap::new,
                Collectors.toList())).entrySet().stream().map(e -> {
                    PlanStatGroup group = new PlanStatGroup();
                    group.setPlanId(e.getKey());
                    group.setPlans(e.getValue());
                    group.setExecutions(e.getValue().stream().mapToLong(PlanStatDetail::getExecutions).sum());
                    return group;
                }).toList();
    }

    public List<PlanStatSample> planTrends(QueryPlanTrendsParam p) {
        // uid[0] limits the rows to that server. uid[1] is compared as text with each row's plan
        // id, where a null plan id becomes "null".
        String[] uid = p.getUid().split("_");
        return rawStatService.trends(rawStatService.rows(p.getClusterId(), p.getTenantId(), p.getStartTime(),
                p.getEndTime(), Set.of(Long.valueOf(uid[0]))).stream().filter(r -> uid[1].equals(String.valueOf(
                        r.getPlanId()))), PlanStatSample::new);
    }
}
