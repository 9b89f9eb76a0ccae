/*
 * Declares the operations on the binlog instances of a binlog cluster, each instance addressed by
 * cluster id and instance name: listing and reading instances, lifecycle actions, master
 * switching, adding instances, throttle settings and client dumps. Start, stop, restart,
 * switch-master and add return a task instance; reads return their data directly, and delete,
 * throttle configuration and dump closing return nothing.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.request.AddBinlogInstanceRequest;
import com.veldevel.ocp.binlog.request.BinlogInstanceThrottleRequest;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceDump;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceThrottle;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;

public interface BinlogInstanceService {

    List<BinlogInstance> listBinlogInstances(Long clusterId);

    BinlogInstance getBinlogInstance(Long clusterId, String instanceName);

    void deleteBinlogInstance(Long clusterId, String instanceName);

    TaskInstance startBinlogInstance(Long clusterId, String instanceName);

    TaskInstance stopBinlogInstance(Long clusterId, String instanceName);

    TaskInstance restartBinlogInstance(Long clusterId, String instanceName);

    /**
     * force is a boxed Boolean, so a caller may pass null as well as true or false.
     */
    TaskInstance switchMasterBinlogInstance(Long clusterId, String instanceName, Boolean force);

    TaskInstance addBinlogInstances(Long clusterId, AddBinlogInstanceRequest request);

    void configureBinlogInstanceThrottle(Long clusterId, String instanceName, BinlogInstanceThrottleRequest request);

    BinlogInstanceThrottle getBinlogInstanceThrottle(Long clusterId, String instanceName);

    List<BinlogInstanceDump> listBinlogInstanceDumps(Long clusterId, String instanceName);

    /**
     * dumpId selects one of the dumps that listBinlogInstanceDumps returns for the same instance.
     */
    void closeBinlogInstanceDump(Long clusterId, String instanceName, String dumpId);

    /**
     * These two lookups find instances by the obClusterId or obproxyClusterId they reference,
     * rather than by their binlog cluster.
     */
    List<BinlogInstance> listBinlogInstancesByObClusterId(Long obClusterId);

    List<BinlogInstance> listBinlogInstancesByObproxyClusterId(Long obproxyClusterId);
}
