/*
 * Gathers tuning advice for the heaviest SQL of a cluster. It picks the tenants, either the one
 * named or all of the cluster. For each tenant it asks the raw stat service for the top non-inner
 * SQL in the range. For each of those SQL it asks the tuning service for advice. Each advice is
 * flattened into one SqlTuningAdvice that carries the SQL summary's fields, the advice's fields
 * and the tenant id.
 */
package com.veldevel.ocp.perf.oas;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.perf.oas.model.SqlTuningAdvice;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.diag.SqlTuningService;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Advice on the top SQL of the range (limit, 10 by default) of the tenant, or of every tenant of the cluster. */
@Service
public class OasSqlTuningService {

    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private SqlAuditRawStatService rawStatService;
    @Autowired
    private SqlTuningService sqlTuningService;

    public List<SqlTuningAdvice> getSqlTuningAdvices(Long clusterId, Long tenantId, OffsetDateTime startTime,
            OffsetDateTime endTime, Integer limit) {
        List<ObTenantEntity> tenants = tenantId == null ? tenantRepository.findByObClusterId(clusterId) : List.of(
                tenantRepository.nullSafeGet(clusterId, tenantId));
        List<SqlTuningAdvice> advices = new ArrayList<>();
        for (ObTenantEntity tenant : tenants) {
            // The limit applies per tenant: a cluster of 3 tenants with the default 10 gives up to
            // 30 SQL, and each may yield several advices.
            for (SqlAuditStatSummary sql : rawStatService.topSql(QueryTopSqlParam.builder().clusterId(clusterId)
                    .tenantId(tenant.getId()).startTime(startTime).endTime(endTime).inner(false).limit(limit == null
                            ? 10L : limit).build())) {
                sqlTuningService.getSqlAdvices(clusterId, tenant.getId(), sql.getDbName(), null, sql.getSqlId(), null,
                        startTime, endTime).forEach(a -> {
                            SqlTuningAdvice advice = new SqlTuningAdvice();
                            // Order matters: the advice's properties overwrite same-named ones
                            // copied from the SQL summary, and tenantId is set last so neither
                            // copy decides it.
                            BeanUtils.copyProperties(sql, advice);
                            BeanUtils.copyProperties(a, advice);
                            advice.setTenantId(tenant.getId());
                            advices.add(advice);
                        });
            }
        }
        // Empty when the cluster has no tenants, or no SQL falls in the range.
        return advices;
    }
}
