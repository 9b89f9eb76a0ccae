/*
 * Reads every major compaction row of the cluster and treats the greatest frozen SCN as the
 * current round. It folds that round's rows into one metadb row for the cluster and SCN, updating
 * the row if it exists and creating it otherwise. The saved row is then returned as the model.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterCompactionRepository;
import com.veldevel.ocp.obops.cluster.model.ClusterCompaction;
import com.veldevel.ocp.obsdk.operator.ClusterOperator.CompactionRow;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Collects a cluster's major compaction from its tenants' rows (CDB_OB_MAJOR_COMPACTION) into the metadb. */
@Service
@RequiredArgsConstructor
public class CompactionCollectServiceImpl {

    private final SystemRootObOperatorFactory operatorFactory;
    private final ObClusterCompactionRepository compactionRepository;

    public ClusterCompaction collectForObCluster(Long clusterId) {
        List<CompactionRow> all = operatorFactory.createObOperator(clusterId).cluster().listMajorCompactions();
        // orElseThrow raises NoSuchElementException when the cluster returns no compaction rows.
        long version = all.stream().mapToLong(CompactionRow::getFrozenScn).max().orElseThrow();
        List<CompactionRow> rows = all.stream().filter(r -> r.getFrozenScn() == version).toList();
        // The round counts as idle only when every row at the newest SCN is IDLE. Otherwise it is
        // stored as COMPACTING.
        boolean idle = rows.stream().allMatch(r -> "IDLE".equals(r.getStatus()));
        ObClusterCompactionEntity compaction = compactionRepository.findByObClusterIdAndFrozenScn(clusterId, version)
                .orElseGet(ObClusterCompactionEntity::new);
        compaction.setObClusterId(clusterId);
        compaction.setFrozenScn(version);
        compaction.setStatus(idle ? "IDLE" : "COMPACTING");
        // The start time is the earliest non-null start in the round. The finish time is the
        // latest non-null finish, and only when the round is idle; a running round stores null.
        compaction.setStartTime(rows.stream().map(CompactionRow::getStartTime).filter(Objects::nonNull)
                .min(Comparator.<LocalDateTime>naturalOrder()).orElse(null));
        compaction.setLastFinishTime(idle ? rows.stream().map(CompactionRow::getLastFinishTime)
                .filter(Objects::nonNull).max(Comparator.<LocalDateTime>naturalOrder()).orElse(null) : null);
        // Error and suspended flags are taken from all rows, including rows of older SCNs.
        compaction.setError(all.stream().anyMatch(r -> "YES".equals(r.getIsError())));
        compaction.setSuspended(all.stream().anyMatch(r -> "YES".equals(r.getIsSuspended())));
        compaction.setCollectTime(OffsetDateTime.now());
        return ClusterCompaction.of(compactionRepository.save(compaction));
    }
}
