package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.model.BinlogObCompatibilityCheckResult;
import com.veldevel.ocp.binlog.request.CheckBinlogCompatibilityRequest;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Implements BinlogObCompatibilityService. Binlog services are not managed yet (they come with the binlog
 * issue, which adds their records and the version rules), so no binlog service is linked to any cluster and the
 * answer lists none; the cluster must exist. Each linked binlog service will give one result for the version.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BinlogObCompatibilityServiceImpl implements BinlogObCompatibilityService {

    private final ClusterDaoManager clusterDaoManager;

    @Override
    public List<BinlogObCompatibilityCheckResult> checkBinlogObCompatibility(Long id,
            CheckBinlogCompatibilityRequest request) {
        String cluster = clusterDaoManager.nullSafeGetCluster(id).getName();
        log.info("No binlog service is linked to cluster {}; nothing to check against version {}", cluster,
                request.getObVersion());
        return List.of();
    }
}
