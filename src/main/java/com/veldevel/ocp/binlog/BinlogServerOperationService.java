/*
 * Declares adding a server to a binlog cluster and deleting, starting or stopping one by id; each
 * returns the task instance that does the work.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.request.AddBinlogServerRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

public interface BinlogServerOperationService {

    TaskInstance addBinlogServer(Long clusterId, AddBinlogServerRequest request);

    TaskInstance deleteBinlogServer(Long clusterId, Long serverId);

    TaskInstance startBinlogServer(Long clusterId, Long serverId);

    TaskInstance stopBinlogServer(Long clusterId, Long serverId);
}
