package com.veldevel.ocp.obops.cluster.model;

import java.util.Map;

import lombok.Data;

/**
 * The alarms of a cluster, counted by level.
 */
@Data
public class ClusterAlarmSummaries {

    private Long clusterId;

    private String clusterName;

    private Map<String, Long> countByLevel;

    private long totalCount;
}
