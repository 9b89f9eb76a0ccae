/*
 * Builds host counts per IDC from four full table reads joined in memory. The joins use hosts
 * grouped by IDC, the set of hosts with an OB server service, and region names by id. Every IDC is
 * listed, including one with no hosts. The sort is stable, so IDCs with equal OB server counts
 * keep the order the IDC table returned.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceRepository;
import com.veldevel.ocp.core.model.host.HostIdcStats;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ComputeStatsService {

    private final IdcRepository idcRepository;
    private final RegionRepository regionRepository;
    private final HostRepository hostRepository;
    private final HostServiceRepository hostServiceRepository;

    /** Per IDC: its hosts and those of them running OB servers, the IDCs with most OB servers first. */
    public List<HostIdcStats> hostByIdc() {
        Map<Long, List<HostEntity>> hostsByIdc = hostRepository.findAll().stream()
                .collect(Collectors.groupingBy(HostEntity::getIdcId));
        Set<Long> obServerHosts = hostServiceRepository.findByServiceTypeIn(List.of(HostServiceType.OB_SERVER))
                .stream().map(HostServiceEntity::getHostId).collect(Collectors.toSet());
        Map<Long, String> regionNames = regionRepository.findAll().stream()
                .collect(Collectors.toMap(RegionEntity::getId, RegionEntity::getName));
        return idcRepository.findAll().stream().map((IdcEntity idc) -> {
            List<HostEntity> hosts = hostsByIdc.getOrDefault(idc.getId(), List.of());
            HostIdcStats stats = new HostIdcStats();
            stats.setIdcId(idc.getId());
            stats.setIdcName(idc.getName());
            // Null when the IDC's region id has no region row.
            stats.setRegionName(regionNames.get(idc.getRegionId()));
            stats.setHostCount(hosts.size());
            // Example: an IDC with 4 hosts, 3 of them running an OB server, gets hostCount 4 and
            // obServerCount 3.
            stats.setObServerCount(hosts.stream().filter(h -> obServerHosts.contains(h.getId())).count());
            return stats;
        }).sorted(Comparator.comparingLong(HostIdcStats::getObServerCount).reversed()).toList();
    }
}
