package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.BinlogClusterOperationService;
import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.binlog.request.UpgradeBinlogClusterRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import org.springframework.stereotype.Service;

@Service
public class BinlogClusterOperationServiceImpl implements BinlogClusterOperationService {

    @Override
    public TaskInstance createBinlogCluster(CreateBinlogClusterRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance deleteBinlogCluster(Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance startBinlogCluster(Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance stopBinlogCluster(Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance restartBinlogCluster(Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance upgradeBinlogCluster(Long clusterId, UpgradeBinlogClusterRequest request) {
        throw new UnsupportedOperationException("not yet");
    }
}
