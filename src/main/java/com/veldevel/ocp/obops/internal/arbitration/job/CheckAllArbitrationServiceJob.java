package com.veldevel.ocp.obops.internal.arbitration.job;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObArbitrationServiceRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationManager;

import java.util.List;

/**
 * Checks that each recorded arbitration service answers on its address, recording RUNNING or UNAVAILABLE as its
 * status. Made with new by ClusterSchedules, so it takes its beans from BeanUtils; the services that do not answer
 * fail the run, named.
 */
public class CheckAllArbitrationServiceJob implements Runnable {

    @Override
    public void run() {
        ArbitrationManager arbitrationManager = BeanUtils.getBean(ArbitrationManager.class);
        List<String> unavailable = BeanUtils.getBean(ObArbitrationServiceRepository.class).findAll().stream()
                .filter(service -> !arbitrationManager.probe(service))
                .map(ObArbitrationServiceEntity::getAddress).toList();
        if (!unavailable.isEmpty()) {
            throw ExceptionUtils.jobFailure(ErrorCodes.OB_ARBITRATION_SERVICE_UNAVAILABLE, unavailable.toString());
        }
    }
}
