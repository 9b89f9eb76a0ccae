/*
 * Moves clusters off arbitration services that stopped answering. It probes the services that
 * serve at least one cluster and picks, among the other services that answer, the one with the
 * fewest clusters as the single replacement. Every cluster of each down service is moved to it
 * through setArbitration, which also updates the records. Failures are collected per cluster, so
 * one cluster's error does not stop the others, and the job fails at the end with all of them.
 */
package com.veldevel.ocp.obops.internal.arbitration.job;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObArbitrationServiceRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/** Moves the clusters of an arbitration service that no longer answers to the least used one that does. */
@Slf4j
public class CheckArbitrationAutoReplaceStatusJob implements Runnable {

    @Override
    public void run() {
        ArbitrationManager arbitrationManager = BeanUtils.getBean(ArbitrationManager.class);
        List<ObArbitrationServiceEntity> services = BeanUtils.getBean(ObArbitrationServiceRepository.class)
                .findAll();
        // Services with no clusters are not probed here, since none of them can leave a cluster
        // without arbitration.
        List<ObArbitrationServiceEntity> down = services.stream().filter(s -> !s.getClusterIds().isEmpty())
                .filter(s -> !arbitrationManager.probe(s)).toList();
        if (down.isEmpty()) {
            return;
        }
        // The candidates are all other recorded services, idle ones included, each probed now.
        // Cluster counts are those loaded before any move, and this one choice serves every move
        // in the run. Example: answering services with 3 and 1 clusters give the one with 1.
        Optional<ObArbitrationServiceEntity> replacement = services.stream().filter(s -> !down.contains(s))
                .filter(arbitrationManager::probe)
                .min(Comparator.comparingInt(s -> s.getClusterIds().size()));
        List<String> failures = new ArrayList<>();
        for (ObArbitrationServiceEntity service : down) {
            // A copy is walked, because moving a cluster takes it off the down service's record.
            for (Long clusterId : new ArrayList<>(service.getClusterIds())) {
                // Without a replacement, each cluster is listed as a failure rather than left
                // unreported.
                if (replacement.isEmpty()) {
                    failures.add("cluster " + clusterId + " of " + service.getAddress() + ": no replacement answers");
                    continue;
                }
                try {
                    arbitrationManager.setArbitration(clusterId, replacement.get().getId());
                    log.info("cluster {} moved from arbitration service {} to {}", clusterId, service.getAddress(),
                            replacement.get().getAddress());
                } catch (OcpException e) {
                    // Only OcpException is collected; any other runtime error ends the run at
                    // once.
                    failures.add("cluster " + clusterId + " of " + service.getAddress() + ": " + e.getMessage());
                }
            }
        }
        if (!failures.isEmpty()) {
            throw ExceptionUtils.jobFailure(ErrorCodes.OB_ARBITRATION_AUTO_REPLACE_FAILED, failures.toString());
        }
    }
}
