package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterCompactionRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Collects each cluster's major compaction from its tenants' (CDB_OB_MAJOR_COMPACTION) into one metadb row.
 */
public class CollectAllClustersCompactionJob {

    public void run(List<ObClusterOverviewEntity> clusters) {
        SystemRootObOperatorFactory factory = BeanUtils.getBean(SystemRootObOperatorFactory.class);
        ObClusterCompactionRepository repository = BeanUtils.getBean(ObClusterCompactionRepository.class);
        ClusterJobs.forEachCluster("compaction collection", clusters, cluster -> {
            List<ClusterOperator.CompactionRow> rows = factory.createObOperator(cluster.getId()).cluster()
                    .listMajorCompactions();
            ObClusterCompactionEntity compaction = new ObClusterCompactionEntity();
            compaction.setObClusterId(cluster.getId());
            compaction.setStatus(rows.stream().anyMatch(r -> !"IDLE".equals(r.getStatus())) ? "COMPACTING" : "IDLE");
            compaction.setFrozenScn(rows.stream().map(ClusterOperator.CompactionRow::getFrozenScn)
                    .filter(Objects::nonNull).max(Long::compare).orElse(null));
            compaction.setStartTime(rows.stream().map(ClusterOperator.CompactionRow::getStartTime)
                    .filter(Objects::nonNull).min(Comparator.<LocalDateTime>naturalOrder()).orElse(null));
            compaction.setLastFinishTime(rows.stream().map(ClusterOperator.CompactionRow::getLastFinishTime)
                    .filter(Objects::nonNull).min(Comparator.<LocalDateTime>naturalOrder()).orElse(null));
            compaction.setError(rows.stream().anyMatch(r -> "YES".equals(r.getIsError())));
            compaction.setSuspended(rows.stream().anyMatch(r -> "YES".equals(r.getIsSuspended())));
            compaction.setCollectTime(OffsetDateTime.now());
            repository.save(compaction);
        });
    }
}
