/*
 * Lists the risks of one cluster. First come its servers whose status is not RUNNING, in zone and
 * IP order. Then, for each of the three host metrics in turn, come the hosts of its servers whose
 * evaluated usage is at or above the threshold. The usage comes from the metric's expression in
 * the metric item repository, evaluated against the metric store per host IP.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.diagnosis.model.RiskItem;
import com.veldevel.ocp.monitor.collect.MetricStore;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Risks of a cluster: its servers (metadb) that are not running, and the hosts of its servers whose CPU, memory or
 * disk usage (the fresh collected samples) reaches ocp.diagnosis.risk.usage-threshold-percent.
 */
@Service
public class DiagnosisService {

    /**
     * The order of this list sets the order of the usage risks in the result.
     */
    static final List<String> HOST_METRICS = List.of("host_cpu_usage", "host_memory_usage", "host_disk_usage");

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObServerRepository serverRepository;
    @Autowired
    private MonitorMetricItemRepository metricItemRepository;
    @Autowired
    private MetricStore metricStore;
    /**
     * Percent, defaulting to 80 when the property is unset.
     */
    @Value("${ocp.diagnosis.risk.usage-threshold-percent:80}")
    private double threshold;

    public List<RiskItem> anticipateRisk(Long clusterId) {
        // Looks up the cluster first; the result is not used.
        clusterDaoManager.nullSafeGetCluster(clusterId);
        List<ObServerEntity> servers = serverRepository.findByObClusterIdOrderByZoneNameAscIpAsc(clusterId);
        List<RiskItem> risks = new ArrayList<>();
        for (ObServerEntity server : servers) {
            // Any status other than RUNNING is a risk, named by IP and port.
            if (server.getStatus() != ObServerStatus.RUNNING) {
                risks.add(new RiskItem("server_not_running", server.getIp() + ":" + server.getPort(), null,
                        "server is " + server.getStatus()));
            }
        }
        for (String metric : HOST_METRICS) {
            // A metric with no metric item makes orElseThrow throw NoSuchElementException, which
            // ends the whole call.
            String expr = metricItemRepository.findByMetric(metric).map(MonitorMetricItemEntity::getExpr).orElseThrow();
            // Hosts are deduplicated, so two servers on one IP are evaluated once per metric.
            servers.stream().map(ObServerEntity::getIp).distinct().forEach(ip -> {
                // The expression is evaluated with host_ip bound to this host.
                Double value = metricStore.evaluate(expr, Map.of("host_ip", ip));
                // A null value, meaning no sample, adds no risk. The test is inclusive: 80.0
                // against a threshold of 80 is reported.
                if (value != null && value >= threshold) {
                    // The text rounds both numbers: a value of 85.4 shows as 85%.
                    risks.add(new RiskItem(metric, ip, value, metric + " at " + Math.round(value) + "%, threshold "
                            + Math.round(threshold) + "%"));
                }
            });
        }
        return risks;
    }
}
