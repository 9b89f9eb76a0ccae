package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.internal.cluster.StandbyClusterManager;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Checks the standbys of each reachable primary as it reports them (V$OB_STANDBY_STATUS): each valid and, when
 * the platform manages it, answering as that primary's standby; and each standby in the records reported. Fails
 * naming what does not hold. Made with new by ClusterSchedules, so it takes its beans from BeanUtils.
 */
@Slf4j
public class CheckAllStandbyClusterJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        StandbyClusterManager standbyClusterManager = BeanUtils.getBean(StandbyClusterManager.class);
        List<String> problems = new ArrayList<>();
        for (ObClusterOverviewEntity cluster : clusters) {
            if (StandbyClusterManager.STANDBY.equals(cluster.getType()) || cluster.getStatus() == null
                    || cluster.getStatus().isUnavailable()) {
                continue;
            }
            try {
                problems.addAll(standbyClusterManager.checkStandbys(cluster.getId()));
            } catch (RuntimeException e) {
                problems.add("cluster " + cluster.getName() + " cannot be read: " + e.getMessage());
            }
        }
        if (!problems.isEmpty()) {
            log.warn("Standby clusters check: {}", problems);
            throw new OcpException(ErrorCodes.OB_CLUSTER_STANDBY_CHECK_FAILED, String.join("; ", problems));
        }
    }
}
