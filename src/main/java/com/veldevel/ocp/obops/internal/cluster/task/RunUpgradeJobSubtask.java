/*
 * Runs the cluster's UPGRADE_ALL upgrade job, then reads min_observer_version and fails unless it
 * equals destVersion. On success it records packageOperatingSystem on the cluster when that value
 * is non-empty.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.obsdk.operator.ObOperator;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/** Once every server runs the new version, has the cluster upgrade its data and checks its version. */
@Component
public class RunUpgradeJobSubtask extends ClusterSubtask {

    @Override
    public void run(TaskContext context) {
        ObClusterEntity cluster = cluster(context);
        ObOperator operator = operatorFactory.createObOperator(cluster.getId());
        operator.upgrade().runUpgradeJob("UPGRADE_ALL");
        String version = operator.cluster().getParameter("min_observer_version");
        // The version is compared as an exact string, so destVersion must be written as the
        // cluster reports it. A mismatch throws before anything is saved.
        if (!context.get("destVersion").equals(version)) {
            throw new OcpException(ErrorCodes.OB_CLUSTER_UPGRADE_VERSION_INVALID, cluster.getName(), version,
                    context.get("destVersion"));
        }
        // An empty or absent value keeps the stored operating system.
        if (StringUtils.isNotEmpty(context.get("packageOperatingSystem"))) {
            cluster.setPackageOperatingSystem(context.get("packageOperatingSystem"));
            clusterRepository.save(cluster);
        }
        context.log("upgrade job UPGRADE_ALL done, cluster {} runs {}", cluster.getName(), version);
    }
}
