/*
 * Compaction duration rankings, across clusters and within one cluster.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.metadb.dao.stats.CompactionStats;
import com.veldevel.ocp.monitor.model.chart.BarChart;

import java.util.List;

public interface CompactionStatsService {

    List<CompactionStats> clustersTopAvgCompactionDuration(Integer inDays, Integer limit);

    BarChart clusterTopStats(Long clusterId, String metricName, Integer limit);
}
