package com.veldevel.ocp.binlog.internal;

import org.springframework.stereotype.Service;

@Service
public class BinlogInstanceSyncService {

    public void syncInstances(Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }
}
