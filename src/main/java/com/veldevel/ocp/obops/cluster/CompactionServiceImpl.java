/*
 * Compaction rounds are read from the metadb, keyed by frozen SCN, which the version argument
 * selects. The settings live as two cluster parameters, read and written through the root
 * operator. The query for the latest round falls back to collecting from the cluster when nothing
 * is recorded, and a patch writes only the fields it is given before reading both back.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterCompactionRepository;
import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionSettings;
import com.veldevel.ocp.obops.cluster.model.ClusterCompactionUpdateSettings;
import com.veldevel.ocp.obops.internal.cluster.CompactionCollectServiceImpl;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Service;

/** Compaction rounds from the metadb, and the compaction parameters read and set on the cluster. */
@Service
@RequiredArgsConstructor
public class CompactionServiceImpl implements CompactionService {

    private static final String DUTY_TIME = "major_freeze_duty_time";
    private static final String TRIGGER = "major_compact_trigger";

    private final ClusterDaoManager clusterDaoManager;
    private final ObClusterCompactionRepository compactionRepository;
    private final CompactionCollectServiceImpl collectService;
    private final SystemRootObOperatorFactory operatorFactory;

    @Override
    public ClusterCompaction getLatestCompactionDetails(Long clusterId) {
        clusterDaoManager.nullSafeGetCluster(clusterId);
        // With no recorded round, collectForObCluster runs and its result is returned, so the
        // first call can reach the cluster.
        return compactionRepository.findFirstByObClusterIdOrderByFrozenScnDesc(clusterId).map(ClusterCompaction::of)
                .orElseGet(() -> collectService.collectForObCluster(clusterId));
    }

    @Override
    public ClusterCompaction getCompactionDetailsByVersion(Long clusterId, Long version) {
        clusterDaoManager.nullSafeGetCluster(clusterId);
        // The version is matched against the frozen SCN, and an unknown version gives
        // NotFoundException.
        return compactionRepository.findByObClusterIdAndFrozenScn(clusterId, version).map(ClusterCompaction::of)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                        "compaction version " + version + " of cluster " + clusterId));
    }

    @Override
    public List<ClusterCompaction> listLatestCompletedCompactions(Long clusterId, Integer count) {
        clusterDaoManager.nullSafeGetCluster(clusterId);
        // Completed means status "IDLE"; rounds come newest first, at most count of them. count is
        // unboxed for Limit.of, so a null count throws NullPointerException.
        return compactionRepository.findByObClusterIdAndStatusOrderByFrozenScnDesc(clusterId, "IDLE",
                Limit.of(count)).stream().map(ClusterCompaction::of).toList();
    }

    @Override
    public ClusterCompactionSettings getCompactionSettings(Long clusterId) {
        ClusterOperator cluster = operatorFactory.createObOperator(clusterId).cluster();
        // The trigger parameter must read as an integer, or Integer.valueOf throws
        // NumberFormatException.
        return new ClusterCompactionSettings(cluster.getParameter(DUTY_TIME),
                Integer.valueOf(cluster.getParameter(TRIGGER)));
    }

    @Override
    public ClusterCompactionSettings patchCompactionSettings(Long clusterId, ClusterCompactionUpdateSettings settings) {
        ClusterOperator cluster = operatorFactory.createObOperator(clusterId).cluster();
        // A null field leaves its parameter unchanged, so an empty patch only reads the settings.
        if (settings.getMajorFreezeDutyTime() != null) {
            cluster.setParameter(DUTY_TIME, settings.getMajorFreezeDutyTime());
        }
        if (settings.getMajorCompactTrigger() != null) {
            cluster.setParameter(TRIGGER, settings.getMajorCompactTrigger().toString());
        }
        // Read back from the cluster, so the result shows what the cluster now holds.
        return getCompactionSettings(clusterId);
    }
}
