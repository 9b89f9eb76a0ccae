/*
 * Brings a cluster up to the task's server records: it reads the zones and ip:port addresses the
 * cluster already has, groups the records by zone, and for each zone adds the zone if missing,
 * adds only absent servers and starts the zone. Because existing zones and servers are skipped, a
 * rerun after a partial failure does not add anything twice.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Adds the task's servers (context value serverIds), whose observers run, to the cluster. */
@Component
public class AddZonesAndServersSubtask extends ClusterSubtask {

    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private IdcService idcService;

    @Override
    public void run(TaskContext context) {
        ObOperator operator = operatorFactory.createObOperator(context.getLong("clusterId"));
        ClusterOperator cluster = operator.cluster();
        Set<String> zones = cluster.listZones().stream().map(ClusterOperator.ZoneRow::getZone)
                .collect(Collectors.toSet());
        Set<String> servers = cluster.listServers().stream().map(s -> s.getSvrIp() + ":" + s.getSvrPort())
                .collect(Collectors.toSet());
        // The TreeMap handles zones in name order, so zone a1 is added and started before b1.
        TreeMap<String, List<ObServerEntity>> byZone = servers(context).stream()
                .collect(Collectors.groupingBy(ObServerEntity::getZoneName, TreeMap::new, Collectors.toList()));
        byZone.forEach((zone, zoneServers) -> {
            if (!zones.contains(zone)) {
                // A new zone's IDC and region come from the host of its first server record; a
                // missing host record makes orElseThrow stop the subtask.
                Idc idc = idcService.nullSafeGetIdc(hostRepository.findById(zoneServers.get(0).getHostId())
                        .orElseThrow().getIdcId());
                cluster.addZone(zone, idc.getName(), idc.getRegionName());
                context.log("added zone {} in IDC {}, region {}", zone, idc.getName(), idc.getRegionName());
            }
            for (ObServerEntity server : zoneServers) {
                String address = server.getIp() + ":" + server.getPort();
                if (!servers.contains(address)) {
                    cluster.addServer(address, zone);
                    context.log("added server {} to zone {}", address, zone);
                }
            }
            // Every zone in the task is started, including zones the cluster already had.
            operator.clusterResource().startZone(zone);
            context.log("started zone {}", zone);
        });
    }
}
