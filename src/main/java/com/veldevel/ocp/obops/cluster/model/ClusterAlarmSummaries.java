/*
 * Alarm counts for one cluster, per level name and in total.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.util.Map;

import lombok.Data;

@Data
public class ClusterAlarmSummaries {

    private Long clusterId;

    private String clusterName;

    private Map<String, Long> countByLevel;

    private long totalCount;
}
