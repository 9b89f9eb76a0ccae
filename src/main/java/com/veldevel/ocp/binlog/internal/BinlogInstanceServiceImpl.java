package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.BinlogInstanceService;
import com.veldevel.ocp.binlog.request.AddBinlogInstanceRequest;
import com.veldevel.ocp.binlog.request.BinlogInstanceThrottleRequest;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceDump;
import com.veldevel.ocp.core.model.binlog.BinlogInstanceThrottle;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BinlogInstanceServiceImpl implements BinlogInstanceService {

    @Override
    public List<BinlogInstance> listBinlogInstances(Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public BinlogInstance getBinlogInstance(Long clusterId, String instanceName) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void deleteBinlogInstance(Long clusterId, String instanceName) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance startBinlogInstance(Long clusterId, String instanceName) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance stopBinlogInstance(Long clusterId, String instanceName) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance restartBinlogInstance(Long clusterId, String instanceName) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance switchMasterBinlogInstance(Long clusterId, String instanceName, Boolean force) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance addBinlogInstances(Long clusterId, AddBinlogInstanceRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void configureBinlogInstanceThrottle(Long clusterId, String instanceName,
            BinlogInstanceThrottleRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public BinlogInstanceThrottle getBinlogInstanceThrottle(Long clusterId, String instanceName) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<BinlogInstanceDump> listBinlogInstanceDumps(Long clusterId, String instanceName) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void closeBinlogInstanceDump(Long clusterId, String instanceName, String dumpId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<BinlogInstance> listBinlogInstancesByObClusterId(Long obClusterId) {
        throw new UnsupportedOperationException("not yet");
    }
}
