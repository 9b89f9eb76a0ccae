package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.metadb.dao.stats.CompactionStats;

import java.util.List;

/** Statistics of the major compactions that the metadb records. */
public interface CompactionStatsService {

    List<CompactionStats> clustersTopAvgCompactionDuration(Integer inDays, Integer limit);
}
