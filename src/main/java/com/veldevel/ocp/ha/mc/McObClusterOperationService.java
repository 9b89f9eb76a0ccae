/*
 * Cluster operations for multi-cluster mode. It answers whether a cluster's primary or standbys
 * belong to another platform, and it covers upgrade plus switchover, failover and standby
 * disconnect. Each of those three has a pre-check returning check items and an action returning a
 * submitted task. All ids are the local cluster id.
 */
package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.common.model.ObClusterPreCheckResult;
import com.veldevel.ocp.obops.common.model.UpgradePath;
import com.veldevel.ocp.obops.common.param.DisconnectStandbyClusterParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterParam;

public interface McObClusterOperationService {

    /**
     * True when either the cluster's primary or at least one of its standbys is managed by a peer
     * platform.
     */
    boolean inMultiClusters(Long id);

    boolean isPrimaryInOtherCluster(Long id);

    boolean isMultiCluster(Long id);

    UpgradePath getUpgradePath(Long id, UpgradeObClusterParam param);

    TaskInstance upgradeCluster(Long id, UpgradeObClusterParam param);

    ObClusterPreCheckResult switchoverPreCheck(Long id);

    TaskInstance switchover(Long id);

    ObClusterPreCheckResult failoverPreCheck(Long id);

    TaskInstance failover(Long id);

    ObClusterPreCheckResult disconnectStandbyClusterPreCheck(Long id, DisconnectStandbyClusterParam param);

    TaskInstance disconnectStandbyCluster(Long id, DisconnectStandbyClusterParam param);
}
