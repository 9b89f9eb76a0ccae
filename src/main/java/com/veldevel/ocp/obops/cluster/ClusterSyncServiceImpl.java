package com.veldevel.ocp.obops.cluster;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Implements ClusterSyncService.
 */
@Slf4j
@Service
public class ClusterSyncServiceImpl implements ClusterSyncService {

    @Override
    public void syncCluster(Long id, boolean force) {
        throw new UnsupportedOperationException("issue 12: not written yet");
    }
}
