/*
 * Loads compaction rows from the metadb and keeps only ended rounds: IDLE with both a start time
 * and a last finish time. Each round's duration is measured in seconds. One method averages these
 * durations per cluster within recent days and ranks the clusters. The other ranks the rounds of a
 * single cluster.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.metadb.dao.stats.CompactionStats;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterCompactionRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.model.chart.BarChart;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Service;

/** Durations of the ended (IDLE) compaction rounds that the metadb keeps, in seconds, largest first. */
@Service
@RequiredArgsConstructor
public class CompactionStatsServiceImpl implements CompactionStatsService {

    /**
     * This is the only metricName that clusterTopStats accepts.
     */
    private static final String DURATION = "compaction_duration";

    private final ObClusterCompactionRepository compactionRepository;
    private final ObClusterRepository clusterRepository;
    private final ClusterDaoManager clusterDaoManager;

    @Override
    public List<CompactionStats> clustersTopAvgCompactionDuration(Integer inDays, Integer limit) {
        // The window uses the server clock, and it is compared with the LocalDateTime finish times
        // as they are stored.
        LocalDateTime after = LocalDateTime.now().minusDays(inDays);
        // Every compaction row is loaded and then filtered in memory. A cluster id with no cluster
        // row is dropped because findById returns empty. Results are sorted by average duration,
        // largest first, and then cut to limit.
        return compactionRepository.findAll().stream().filter(c -> ended(c) && c.getLastFinishTime().isAfter(after))
                .collect(Collectors.groupingBy(ObClusterCompactionEntity::getObClusterId,
                        Collectors.averagingDouble(CompactionStatsServiceImpl::seconds)))
                .entrySet().stream().flatMap(e -> clusterRepository.findById(e.getKey()).stream()
                        .map(cluster -> new CompactionStats(cluster.getId(), cluster.getName(), e.getValue())))
                .sorted(Comparator.comparing(CompactionStats::getAvgDurationSeconds).reversed()).limit(limit)
                .toList();
    }

    @Override
    public BarChart clusterTopStats(Long clusterId, String metricName, Integer limit) {
        // Called only to check that the cluster exists; the result is not used.
        clusterDaoManager.nullSafeGetCluster(clusterId);
        ExceptionUtils.illegalArgs(DURATION.equals(metricName), "metricName " + metricName + " (only " + DURATION
                + ")");
        // Each bar is labelled with its frozen SCN. Bars are ranked by duration rather than by
        // SCN; for example, rounds lasting 30 s, 90 s and 60 s with limit 2 give 90 and 60.
        return new BarChart(metricName, compactionRepository.findByObClusterIdAndStatusOrderByFrozenScnDesc(clusterId,
                "IDLE", Limit.unlimited()).stream().filter(CompactionStatsServiceImpl::ended)
                .map(c -> new BarChart.Bar(c.getFrozenScn().toString(), seconds(c)))
                .sorted(Comparator.comparing(BarChart.Bar::value).reversed()).limit(limit).toList());
    }

    private static boolean ended(ObClusterCompactionEntity c) {
        return "IDLE".equals(c.getStatus()) && c.getStartTime() != null && c.getLastFinishTime() != null;
    }

    private static double seconds(ObClusterCompactionEntity c) {
        // Milliseconds divided by 1000.0 keep fractions: 90500 ms gives 90.5 seconds.
        return Duration.between(c.getStartTime(), c.getLastFinishTime()).toMillis() / 1000.0;
    }
}
