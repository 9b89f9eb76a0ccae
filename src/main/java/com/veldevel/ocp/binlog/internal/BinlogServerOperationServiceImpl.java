package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.BinlogServerOperationService;
import com.veldevel.ocp.binlog.request.AddBinlogServerRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import org.springframework.stereotype.Service;

@Service
public class BinlogServerOperationServiceImpl implements BinlogServerOperationService {

    @Override
    public TaskInstance addBinlogServer(Long clusterId, AddBinlogServerRequest request) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance deleteBinlogServer(Long clusterId, Long serverId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance startBinlogServer(Long clusterId, Long serverId) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public TaskInstance stopBinlogServer(Long clusterId, Long serverId) {
        throw new UnsupportedOperationException("not yet");
    }
}
