package com.veldevel.ocp.binlog.internal;

import com.veldevel.ocp.binlog.model.BinlogInstanceParameter;
import com.veldevel.ocp.binlog.request.ModifyBinlogClusterParameterRequest;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BinlogInstanceParameterService {

    public List<BinlogInstanceParameter> listBinlogInstanceParameters(Long clusterId, String instanceName) {
        throw new UnsupportedOperationException("not yet");
    }

    public void modifyBinlogInstanceParameter(Long clusterId, String instanceName,
            ModifyBinlogClusterParameterRequest request) {
        throw new UnsupportedOperationException("not yet");
    }
}
