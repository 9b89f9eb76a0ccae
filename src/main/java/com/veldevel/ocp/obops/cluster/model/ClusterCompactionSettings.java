package com.veldevel.ocp.obops.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A cluster's compaction parameters: the daily major freeze time (HH:mm, or disable) and after how many minor
 * freezes a major one follows (0: never).
 */
@Data
@AllArgsConstructor
public class ClusterCompactionSettings {

    private String majorFreezeDutyTime;

    private Integer majorCompactTrigger;
}
