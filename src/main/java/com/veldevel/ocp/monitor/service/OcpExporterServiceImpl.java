/*
 * Builds scrape targets from the metadb: hosts that report an agent version become agent targets,
 * and proxy servers with an export port become proxy targets. Every target gets the same interval.
 * fetchAllByType narrows that combined list by kind.
 */
package com.veldevel.ocp.monitor.service;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.constants.ExporterType;
import com.veldevel.ocp.monitor.model.OcpExporterAddr;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/** Each host agent's metrics (AGENT_MONITOR) and each proxy's export port (OB_PROXY), from the metadb. */
public class OcpExporterServiceImpl implements OcpExporterService {

    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private ObproxyServerRepository obproxyServerRepository;
    /**
     * Every agent target uses this one port, which is 62888 when the property is unset.
     */
    @Value("${ocp.agent.http.port:62888}")
    private int agentPort;
    /**
     * Seconds between scrapes, 15 when unset, given to targets of both kinds.
     */
    @Value("${ocp.monitor.collect.interval.seconds:15}")
    private int interval;

    @Override
    public List<OcpExporterAddr> fetchAll() {
        // Host targets come first, then proxy targets. A proxy target carries the id of the host
        // it runs on, so one host id can appear in both kinds.
        return Stream.concat(hostRepository.findAll().stream().filter(h -> h.getAgentVersion() != null)
                .map(h -> new OcpExporterAddr(h.getId(), ExporterType.AGENT_MONITOR, agentPort, "/api/v1/metrics",
                        interval)), obproxyServerRepository.findAll().stream().filter(s -> s.getExportPort() != null)
                .map(s -> new OcpExporterAddr(s.getHostId(), ExporterType.OB_PROXY, s.getExportPort(), "/metrics",
                        interval))).toList();
    }

    @Override
    public List<OcpExporterAddr> fetchAllByType(ExporterType type) {
        // Each call reads both repositories in full and then filters. INNER_EXPORTER is never
        // produced, so asking for it gives an empty list.
        return fetchAll().stream().filter(e -> e.getExporterType() == type).toList();
    }
}
