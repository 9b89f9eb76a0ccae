package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.cluster.StandbyClusterManager;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Brings each reachable cluster's recorded role (type, primaryClusterId) to the role it reports (V$OB_CLUSTER),
 * so that a switchover or failover made outside the platform shows. Fails naming the clusters that cannot be read
 * and the standbys of primaries the platform does not manage. Made with new by ClusterSchedules, so it takes its
 * beans from BeanUtils.
 */
@Slf4j
public class CheckStandbyClusterInfoJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        StandbyClusterManager standbyClusterManager = BeanUtils.getBean(StandbyClusterManager.class);
        List<String> problems = new ArrayList<>();
        for (ObClusterOverviewEntity cluster : clusters) {
            if (cluster.getStatus() == null || cluster.getStatus().isUnavailable()) {
                continue;
            }
            try {
                String problem = standbyClusterManager.syncRole(cluster.getId());
                if (problem != null) {
                    problems.add(problem);
                }
            } catch (RuntimeException e) {
                problems.add("cluster " + cluster.getName() + " cannot be read: " + e.getMessage());
            }
        }
        if (!problems.isEmpty()) {
            log.warn("Standby cluster info check: {}", problems);
            throw new OcpException(ErrorCodes.OB_CLUSTER_STANDBY_CHECK_FAILED, String.join("; ", problems));
        }
    }
}
