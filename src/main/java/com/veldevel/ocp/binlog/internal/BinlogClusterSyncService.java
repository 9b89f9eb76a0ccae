package com.veldevel.ocp.binlog.internal;

import org.springframework.stereotype.Service;

@Service
public class BinlogClusterSyncService {

    public void syncClusterStatus(Long clusterId) {
        throw new UnsupportedOperationException("not yet");
    }
}
