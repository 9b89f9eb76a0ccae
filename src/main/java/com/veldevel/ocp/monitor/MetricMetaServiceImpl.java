/*
 * Lists NORMAL monitor metric items as pages of realtime-monitor metadata, optionally limited to
 * the given scopes. The cluster and each scope name are validated first.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.model.RealtimeMonitorMeta;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MetricMetaServiceImpl implements MetricMetaService {

    private final MonitorMetricItemRepository metricItemRepository;
    private final ClusterDaoManager clusterDaoManager;

    @Override
    public Page<RealtimeMonitorMeta> listMetricMetasForRealtimeMonitor(String scopes, Long clusterId,
            Pageable pageable) {
        if (clusterId != null) {
            // When given, clusterId is checked through the cluster lookup before any query.
            clusterDaoManager.nullSafeGetCluster(clusterId);
        }
        Specification<MonitorMetricItemEntity> spec = (root, query, cb) -> cb.equal(root.get("metricType"),
                MetricType.NORMAL);
        if (scopes != null) {
            // Example: "A, B" splits and trims to ["A", "B"]. An empty string gives [""], which
            // fails the check below.
            List<String> names = Arrays.stream(scopes.split(",")).map(String::trim).toList();
            // Every name is validated before the query, so one unknown scope fails the whole call.
            names.forEach(name -> ExceptionUtils.illegalArgs(EnumUtils.isValidEnum(MetricScope.class, name),
                    "unknown metric scope " + name));
            spec = spec.and((root, query, cb) -> root.get("scope").in(names.stream().map(MetricScope::valueOf)
                    .toList()));
        }
        // Paging and sorting come from pageable. Each item maps to its metric, name, unit, scope
        // and description.
        return metricItemRepository.findAll(spec, pageable).map(item -> new RealtimeMonitorMeta(item.getMetric(),
                item.getName(), item.getUnit(), item.getScope(), item.getDescription()));
    }
}
