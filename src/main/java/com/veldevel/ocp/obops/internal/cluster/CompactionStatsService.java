package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.metadb.dao.stats.CompactionStats;
import com.veldevel.ocp.monitor.model.chart.BarChart;

import java.util.List;

/** Statistics of the major compactions that the metadb records. */
public interface CompactionStatsService {

    List<CompactionStats> clustersTopAvgCompactionDuration(Integer inDays, Integer limit);

    BarChart clusterTopStats(Long clusterId, String metricName, Integer limit);
}
