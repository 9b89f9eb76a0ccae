package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.metadb.dao.stats.CompactionStats;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterCompactionRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * The slowest clusters by their compactions finished in the last days. The metadb keeps each cluster's last
 * collected round, so its average is that round's duration.
 */
@Service
@RequiredArgsConstructor
public class CompactionStatsServiceImpl implements CompactionStatsService {

    private final ObClusterCompactionRepository compactionRepository;
    private final ObClusterRepository clusterRepository;

    @Override
    public List<CompactionStats> clustersTopAvgCompactionDuration(Integer inDays, Integer limit) {
        LocalDateTime after = LocalDateTime.now().minusDays(inDays);
        return compactionRepository.findAll().stream().filter(c -> "IDLE".equals(c.getStatus())
                && c.getStartTime() != null && c.getLastFinishTime() != null && c.getLastFinishTime().isAfter(after))
                .flatMap(c -> clusterRepository.findById(c.getObClusterId()).stream().map(cluster ->
                        new CompactionStats(cluster.getId(), cluster.getName(), Duration.between(c.getStartTime(),
                                c.getLastFinishTime()).toMillis() / 1000.0)))
                .sorted(Comparator.comparing(CompactionStats::getAvgDurationSeconds).reversed()).limit(limit)
                .toList();
    }
}
