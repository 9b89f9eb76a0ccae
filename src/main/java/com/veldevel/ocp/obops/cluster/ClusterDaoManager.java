package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObZoneRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Reads the managed clusters, their zones and their servers from the metadb. */
@Component
@RequiredArgsConstructor
public class ClusterDaoManager {

    private final ObClusterRepository clusterRepository;

    private final ObZoneRepository zoneRepository;

    private final ObServerRepository serverRepository;

    public List<ObClusterEntity> allCluster() {
        return clusterRepository.findAll();
    }

    public ObClusterEntity nullSafeGetCluster(Long id) {
        return clusterRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_NOT_FOUND, id));
    }

    public List<ObZoneEntity> listZones(Long clusterId) {
        return zoneRepository.findByObClusterIdOrderByName(clusterId);
    }

    public List<ObServerEntity> listServers(Long clusterId) {
        return serverRepository.findByObClusterIdOrderByZoneNameAscIpAsc(clusterId);
    }
}
