/*
 * Probes every recorded arbitration service, letting probe save each one's status. The job then
 * fails with the list of addresses that did not answer. Beans are looked up through BeanUtils on
 * each run.
 */
package com.veldevel.ocp.obops.internal.arbitration.job;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObArbitrationServiceRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.internal.arbitration.ArbitrationManager;

import java.util.List;

/** Checks that each recorded arbitration service answers, recording RUNNING or UNAVAILABLE. */
public class CheckAllArbitrationServiceJob implements Runnable {

    @Override
    public void run() {
        ArbitrationManager arbitrationManager = BeanUtils.getBean(ArbitrationManager.class);
        // filter calls probe on each service, so all of them are probed and saved, not only the
        // failing ones.
        List<String> unavailable = BeanUtils.getBean(ObArbitrationServiceRepository.class).findAll().stream()
                .filter(service -> !arbitrationManager.probe(service))
                .map(ObArbitrationServiceEntity::getAddress).toList();
        // When every service answers, the job ends without error.
        if (!unavailable.isEmpty()) {
            throw ExceptionUtils.jobFailure(ErrorCodes.OB_ARBITRATION_SERVICE_UNAVAILABLE, unavailable.toString());
        }
    }
}
