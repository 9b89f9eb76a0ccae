/*
 * Serves Prometheus HTTP service discovery as JSON lists of target groups. The groups are built
 * from the active OCP servers, the configured OpenSearch client addresses, and registered
 * exporters joined to their hosts' inner IP addresses. Every endpoint sets the refresh header and
 * returns groups whose scrape interval and timeout labels come from the metric collect interval
 * through adaptTimeoutByInterval. The combined endpoint puts the server group first, then the
 * OpenSearch group when analysis is enabled, then one agent group per distinct exporter port and
 * path.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.distributed.server.DistributedServer;
import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The controller and its endpoints are registered only when this property expression evaluates to
 * true.
 */
@ConditionalOnExpression("${ocp.monitor.prometheus.service.discovery.enabled}")
@RequestMapping("api/v2/monitor")
@RestController
@AuditIgnore
public class PrometheusServiceDiscoveryController {
    /**
     * Metrics path placed in the ocp-server group's __metrics_path__ label.
     */
    public static final String serverExporterUri = "/api/v2/actuator/prometheus";

    private DistributedServerManager distributedServerManager;

    private OcpExporterService ocpExporterService;

    private HostService hostService;

    private PropertyManager propertyManager;

    @Autowired
    public void setDistributedServerManager(DistributedServerManager distributedServerManager) {
        this.distributedServerManager = distributedServerManager;
    }

    @Autowired
    public void setOcpExporterService(OcpExporterService ocpExporterService) {
        this.ocpExporterService = ocpExporterService;
    }

    @Autowired
    public void setHostService(HostService hostService) {
        this.hostService = hostService;
    }

    @Autowired
    public void setPropertyManager(PropertyManager propertyManager) {
        this.propertyManager = propertyManager;
    }

    /**
     * A target group in the Prometheus HTTP service discovery format.
     */
    public static class Target {
        /**
         * Address strings Prometheus scrapes for this group, such as host:port.
         */
        public List<String> targets = new ArrayList<>();
        /**
         * Labels applied to every target in the group; Prometheus reads the double-underscore ones
         * as scrape settings for the group.
         */
        public Map<String, String> labels = new HashMap<>();
    }

    @GetMapping(value = "prometheus_sd", produces = "application/json")
    @PreAuthorize("hasPermit('HOST:READ')")
    public List<Target> serviceDiscovery(HttpServletResponse response) {
        response.addHeader("X-Prometheus-Refresh-Interval-Seconds", "30s");
        List<Target> ret = new ArrayList<>();
        // The server group is always present, even when no server is active and its target list is
        // empty.
        ret.add(getOcpServerTarget());
        if (propertyManager.isAnalyzeEnabled()) {
            ret.add(getOpensearchTarget());
        }
        // Includes AGENT_MONITOR exporters, so this covers what the ocp-agent and biz-targets
        // endpoints return separately.
        ret.addAll(getAllAgentTargets());
        return ret;
    }

    @GetMapping(value = "prometheus_sd/ocp-server", produces = "application/json")
    @PreAuthorize("hasPermit('HOST:READ')")
    public List<Target> serviceDiscoveryOcpServer(HttpServletResponse response) {
        response.addHeader("X-Prometheus-Refresh-Interval-Seconds", "30s");
        Target target = getOcpServerTarget();
        return Collections.singletonList(target);
    }

    @GetMapping(value = "prometheus_sd/ocp-agent", produces = "application/json")
    @PreAuthorize("hasPermit('HOST:READ')")
    public List<Target> serviceDiscoveryOcpAgent(HttpServletResponse response) {
        response.addHeader("X-Prometheus-Refresh-Interval-Seconds", "30s");
        return getAgentMonitorTargets();
    }

    @GetMapping(value = "prometheus_sd/opensearch", produces = "application/json")
    @PreAuthorize("hasPermit('HOST:READ')")
    public List<Target> serviceDiscoveryOpensearch(HttpServletResponse response) {
        response.addHeader("X-Prometheus-Refresh-Interval-Seconds", "30s");
        if (propertyManager.isAnalyzeEnabled()) {
            Target target = getOpensearchTarget();
            return Collections.singletonList(target);
        } else {
            // When analysis is off, an empty list is returned rather than a group with no targets.
            return Collections.emptyList();
        }

    }

    @GetMapping(value = "prometheus_sd/biz-targets", produces = "application/json")
    @PreAuthorize("hasPermit('HOST:READ')")
    public List<Target> serviceDiscoveryBizTargets(HttpServletResponse response) {
        response.addHeader("X-Prometheus-Refresh-Interval-Seconds", "30s");
        // Excludes both INNER_EXPORTER and AGENT_MONITOR exporters.
        return getBizMonitorTargets();
    }



    private Target getOcpServerTarget() {
        Target ocpServerTarget = new Target();
        // jobName=ocp-server
        ocpServerTarget.labels.put("__metrics_path__", serverExporterUri);
        // Example: an interval of 15 gives "15s" as the interval and "7s" as the timeout.
        int secondCollectInterval = propertyManager.getMetricCollectSecondInterval();
        ocpServerTarget.labels.put("__scrape_interval__", secondCollectInterval + "s");
        ocpServerTarget.labels.put("__scrape_timeout__", adaptTimeoutByInterval(secondCollectInterval) + "s");
        ocpServerTarget.labels.put("job", "ocp-server");
        List<DistributedServer> servers = distributedServerManager.getActiveServers();
        for (DistributedServer server : servers) {
            // Each active server's id is used as the target address as is.
            ocpServerTarget.targets.add(server.getId());
        }
        return ocpServerTarget;
    }


    private Target getOpensearchTarget() {
        // jobName=opensearch
        Target opensearchTarget = new Target();
        opensearchTarget.labels.put("__metrics_path__", "/metrics");
        int secondCollectInterval = propertyManager.getMetricCollectSecondInterval();
        opensearchTarget.labels.put("__scrape_interval__", secondCollectInterval + "s");
        opensearchTarget.labels.put("__scrape_timeout__", adaptTimeoutByInterval(secondCollectInterval) + "s");
        opensearchTarget.labels.put("job", "opensearch");
        String[] addrs = propertyManager.getEsClientAddresses();
        Integer port = propertyManager.getEsExporterPort();
        for (String addr : addrs) {
            opensearchTarget.targets.add(addr.split(":")[0] + ":" + port);
        }
        return opensearchTarget;
    }

    private List<Target> getAgentMonitorTargets() {
        // Only AGENT_MONITOR exporters, grouped by buildAgentTargets.
        List<OcpExporterAddr> exporterAddrList = ocpExporterService.fetchAllByType(ExporterType.AGENT_MONITOR);
        return buildAgentTargets(exporterAddrList);
    }

    private List<Target> getBizMonitorTargets() {
        // jobName=ocp-agent
        List<OcpExporterAddr> exporterAddrList = ocpExporterService.fetchAll().stream()
                .filter(exporter -> exporter.getExporterType() != ExporterType.INNER_EXPORTER)
                .filter(exporter -> exporter.getExporterType() != ExporterType.AGENT_MONITOR)
                .collect(Collectors.toList());
        return buildAgentTargets(exporterAddrList);

    }

    private List<Target> getAllAgentTargets() {
        // jobName=ocp-agent
        List<OcpExporterAddr> exporterAddrList = ocpExporterService.fetchAll().stream()
                .filter(exporter -> exporter.getExporterType() != ExporterType.INNER_EXPORTER)
                .collect(Collectors.toList());
        return buildAgentTargets(exporterAddrList);

    }

    /**
     * Groups exporters by port concatenated with path, one Target per distinct key, returned in
     * the order keys are first seen. Example: port 8089 and path "/metrics/node" give key
     * "8089/metrics/node" and job "ocp-agent:8089/metrics/node". The first exporter seen for a key
     * fixes that group's interval, timeout and metrics path.
     */
    private List<Target> buildAgentTargets(List<OcpExporterAddr> exporterAddrList) {
        Map<String, Target> targetMap = new HashMap<>();
        Map<Long, HostOverview> hostMap = new HashMap<>();
        // Hosts are loaded once into a map keyed by id, so each exporter's host lookup avoids a
        // query per exporter.
        List<HostOverview> allHosts = hostService.findAll();
        allHosts.forEach(host -> hostMap.put(host.getId(), host));
        List<Target> agentTargets = new ArrayList<>(16);
        int secondInterval = propertyManager.getMetricCollectSecondInterval();
        exporterAddrList.forEach(exporter -> {
            String key = exporter.getPort() + exporter.getPath();
            Target target = targetMap.computeIfAbsent(key, k -> {
                Target ret = new Target();
                Integer interval = exporter.getScrapeInterval();
                // A missing exporter interval defaults to 60 seconds.
                if (interval == null) {
                    interval = 60;
                }
                // Never scrape faster than the global interval: an exporter interval of 10 with a
                // global interval of 30 becomes 30, with a timeout of 10.
                interval = Math.max(interval, secondInterval);
                int timeout = adaptTimeoutByInterval(interval);
                ret.labels.put("__scrape_interval__", interval + "s");
                ret.labels.put("__scrape_timeout__", timeout + "s");
                ret.labels.put("__metrics_path__", exporter.getPath());
                ret.labels.put("job", "ocp-agent:" + k);
                // The group is added to the result as soon as it is created, so a group whose
                // exporters all lack a known host still appears, with no targets.
                agentTargets.add(ret);
                return ret;
            });
            HostOverview hostOverview = hostMap.get(exporter.getHostId());
            // Exporters whose host id is not among the loaded hosts add no target.
            if (hostOverview != null) {
                target.targets.add(IPUtils.serverName(hostOverview.getInnerIpAddress(), exporter.getPort()));
            }
        });
        return agentTargets;
    }

    /**
     * Timeout is half the interval using integer division, clamped to between 1 and 10: 1 gives 1
     * (0 raised to 1), 15 gives 7, and 60 gives 10.
     */
    private int adaptTimeoutByInterval(int interval) {
        return Math.min(Math.max(interval / 2, 1), 10);
    }
}
