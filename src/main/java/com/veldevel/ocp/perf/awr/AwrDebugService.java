package com.veldevel.ocp.perf.awr;

import com.veldevel.ocp.perf.awr.entity.AwrSnapshotEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.AwrSnapshotRepository;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.model.SqlExecutionStatisticalInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditStatTestParam;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.util.Comparator;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Reports' top SQL as tests check it. */
@Service
public class AwrDebugService {

    @Autowired
    private AwrSnapshotRepository snapshotRepository;
    @Autowired
    private SqlAuditRawStatService rawStatService;

    /** The tenant's SQL between the snapshots of the cluster, by orderBy (a summary attribute) largest first. */
    public List<SqlExecutionStatisticalInfo> topSqlForTest(SqlAuditStatTestParam p) {
        List<AwrSnapshotEntity> range = snapshotRepository.range(p.getClusterId(), p.getStartSnapshotId(),
                p.getEndSnapshotId());
        AwrSnapshotEntity start = range.get(0);
        AwrSnapshotEntity end = range.get(1);
        return rawStatService.topSql(QueryTopSqlParam.builder().clusterId(p.getClusterId()).tenantId(p.getObTenantId())
                .startTime(start.getSnapshotTime()).endTime(end.getSnapshotTime()).build()).stream().map(s -> {
                    SqlExecutionStatisticalInfo info = new SqlExecutionStatisticalInfo();
                    BeanUtils.copyProperties(s, info);
                    return info;
                }).sorted(Comparator.comparingDouble((SqlExecutionStatisticalInfo s) -> ((Number) new BeanWrapperImpl(s)
                        .getPropertyValue(p.getOrderBy() == null ? "totalElapsedTime" : p.getOrderBy())).doubleValue())
                        .reversed()).limit(p.getLimit()).toList();
    }
}
