/*
 * Declares the lifecycle operations on a binlog cluster: create, delete, start, stop, restart and
 * upgrade. Each operation returns the task instance submitted to carry out the work.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.binlog.request.UpgradeBinlogClusterRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

public interface BinlogClusterOperationService {

    TaskInstance createBinlogCluster(CreateBinlogClusterRequest request);

    TaskInstance deleteBinlogCluster(Long clusterId);

    TaskInstance startBinlogCluster(Long clusterId);

    TaskInstance stopBinlogCluster(Long clusterId);

    TaskInstance restartBinlogCluster(Long clusterId);

    /**
     * The request carries the target version, which the implementation requires to be strictly
     * newer than the cluster's current version.
     */
    TaskInstance upgradeBinlogCluster(Long clusterId, UpgradeBinlogClusterRequest request);
}
