/*
 * Compares, for each cluster, the arbitration address the cluster reports over SQL with the
 * address recorded for it, and fails the job with every mismatch. Clusters with no status, or an
 * unavailable one, are skipped. Clusters whose service cannot be read are skipped too, with a
 * warning. Neither kind counts as a mismatch.
 */
package com.veldevel.ocp.obops.internal.arbitration.job;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObArbitrationServiceRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/** Checks each cluster's arbitration service against the record, so a change made outside is seen. */
@Slf4j
public class CheckArbitrationServiceGroupJob implements Runnable {

    @Override
    public void run() {
        ArbitrationManager arbitrationManager = BeanUtils.getBean(ArbitrationManager.class);
        ObArbitrationServiceRepository repository = BeanUtils.getBean(ObArbitrationServiceRepository.class);
        List<String> mismatches = new ArrayList<>();
        for (ObClusterEntity cluster : BeanUtils.getBean(ClusterDaoManager.class).allCluster()) {
            // A null status is tested first, so isUnavailable is never called on null.
            if (cluster.getStatus() == null || cluster.getStatus().isUnavailable()) {
                continue;
            }
            String shown;
            try {
                shown = arbitrationManager.clusterArbitration(cluster.getId());
            } catch (OcpException e) {
                // reaching the cluster is the status job's concern
                log.warn("arbitration service of cluster {} not read: {}", cluster.getName(), e.getMessage());
                continue;
            }
            // A cluster with no record gives null, so a cluster with no service on either side
            // matches.
            String recorded = repository.findByClusterId(cluster.getId()).map(ObArbitrationServiceEntity::getAddress)
                    .orElse(null);
            // Objects.equals treats two nulls as equal. A service shown by the cluster but absent
            // from the record is reported with "recorded null", and the reverse with "shows null".
            if (!Objects.equals(shown, recorded)) {
                mismatches.add("cluster " + cluster.getName() + " shows " + shown + ", recorded " + recorded);
            }
        }
        if (!mismatches.isEmpty()) {
            throw ExceptionUtils.jobFailure(ErrorCodes.OB_ARBITRATION_SERVICE_MISMATCH, mismatches.toString());
        }
    }
}
