/*
 * Each method sends one ALTER SYSTEM statement for all tenants through the cluster's root
 * operator, then collects the cluster's compaction state.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.obops.internal.cluster.CompactionCollectServiceImpl;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Compaction statements on all tenants of a cluster, each collected at once so that the metadb shows its effect. */
@Service
@RequiredArgsConstructor
public class CompactionOperateServiceImpl implements CompactionOperateService {

    private final SystemRootObOperatorFactory operatorFactory;
    private final CompactionCollectServiceImpl collectService;

    @Override
    public void triggerCompactionForObCluster(Long clusterId) {
        operatorFactory.createObOperator(clusterId).execute("ALTER SYSTEM MAJOR FREEZE TENANT = ALL");
        // Runs only after execute returns, so if the statement throws, nothing is collected.
        collectService.collectForObCluster(clusterId);
    }

    @Override
    public void clearCompactionErrorFlagForObCluster(Long clusterId) {
        // Same order as a trigger: the clear comes first, then the collection.
        operatorFactory.createObOperator(clusterId).execute("ALTER SYSTEM CLEAR MERGE ERROR TENANT = ALL");
        collectService.collectForObCluster(clusterId);
    }
}
