package com.veldevel.ocp.obops.cluster.model;

import lombok.Data;

/**
 * The alarms of a cluster, counted by level.
 */
@Data
public class ClusterAlarmSummaries {
}
